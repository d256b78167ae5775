/*
 * Drives CoursePage through NavService as the professor "paula" or the student "stuart", against
 * the StubServer from PagesFixture, and checks what each role sees and which page each action
 * opens. open navigates to a course ref and returns the env's current page. button finds a
 * homework row button by its label. Each test starts its own server and tearDown stops it, so
 * changes such as saved settings or a deleted homework last only for one test. Within a test,
 * opening course 201 again reads back what the server kept.
 */
package eye.vodel.school;

import static org.junit.Assert.*;

import eye.page.PagesFixture;
import eye.page.folio.PortfolioPage;
import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.LinkedEyeMap;
import eye.util.UserException;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.page.Env;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

public class CoursePageTest {

  @After
  public void tearDown() {
    PagesFixture.stop();
  }

  static CoursePage open(long id) {
    // The cast below throws ClassCastException if navigation lands on any page other than a
    // CoursePage.
    NavService.get().goForward(new EyeRef(EyeType.course, id, null));
    return (CoursePage) Env.getPage();
  }

  static ButtonVodel button(CourseHomeworksVodel homeworks, String label) {
    // get() throws NoSuchElementException when no row button carries the label.
    return homeworks.rowButtons.stream().filter(b -> b.getLabel().equals(label)).findFirst().get();
  }

  /**
   * Lazily saved settings (an outlawed ref typed as an id, a key that picks the portfolios anew), grade popup
   * html, and a portfolio pick without and then with a start date.
   */
  @Test
  public void professorGradesAndStudentPortfolios() throws Exception {
    PagesFixture.start("paula");
    CoursePage page = open(201);
    assertFalse(page.browsing);
    assertEquals(3, page.students.getSource().getRowCount());
    assertEquals("No Delisted Stocks", page.defaultOutlawed.formatValue());
    // Setting these values with true saves them at once, which is why the page is still not dirty
    // afterwards.
    page.defaultOutlawed.setValue(null, true);
    page.folioKey.setValue("Growth", true);
    // Switching the key to "Growth" picks the portfolios again, so Alice's row now shows her
    // Growth portfolio.
    assertEquals("Alice Growth", PagesFixture.row(page.portfolios, "owner", "alice").get("label"));
    assertFalse(page.isDirty());
    // Opening the page again proves that the server kept both settings.
    page = open(201);
    assertEquals("Growth", page.folioKey.getValue());
    assertNull(page.defaultOutlawed.getValue());
    RefVodel outlawed = page.defaultOutlawed;
    assertEquals("No pick filter 999",
      assertThrows(UserException.class, () -> outlawed.setValue(outlawed.parse("999"), true)).getMessage());
    outlawed.setValue(outlawed.parse("501"), true);
    assertEquals("No Delisted Stocks", outlawed.formatValue());
    page = open(201);
    assertEquals(501, page.defaultOutlawed.getValue().recordId);
    // Passing false only selects Stuart's row; the popup html is then built from that selection.
    page.studentHomeworks.setValue(PagesFixture.row(page.studentHomeworks, "owner", "stuart"), false);
    String html = page.studentHomeworks.getValueAsHtml();
    assertTrue(html, html.startsWith("<HTML><h2>Stuart Student</h2>") && html.contains("88"));
    assertTrue(html.contains("Value Screen grade") && !html.contains("Momentum Screen grade"));

    page.portfolios.setRecordValue(CourseDataService.get().getPortfolios());
    LinkedEyeMap<Object> stuart = PagesFixture.row(page.portfolios, "owner", "stuart");
    // With no start date, picking a portfolio stays on the course page and clears the selection.
    page.startPortEval.setValue(null, false);
    page.portfolios.setValue(stuart, true);
    assertSame(page, Env.getPage());
    assertNull(page.portfolios.getValue());

    // With a start date set, the same pick opens Stuart's portfolio 101 for the professor,
    // evaluated from that date to today.
    page.startPortEval.setValue(DateUtil.serverFormat.parse("2024-02-01"), false);
    page.portfolios.setValue(stuart, true);
    PortfolioPage folio = (PortfolioPage) Env.getPage();
    assertTrue(folio.professor);
    assertEquals(101, folio.getRecordId());
    assertEquals(DateUtil.getPureDate(), folio.requestedEnd);
    assertTrue(folio.getLabel(), folio.getLabel().startsWith(DateUtil.format(folio.requestedStart, folio.requestedEnd)));
  }

  /** A new course starts its evaluation now. */
  @Test
  public void newCourseStartsEvaluationNow() throws Exception {
    PagesFixture.start("paula");
    CoursePage page = new CoursePage();
    page.run();
    assertTrue(page.isNewRecord());
    // The start date of a new course lies within one minute of the time the page was created.
    assertTrue(System.currentTimeMillis() - page.startPortEval.getValue().getTime() < DateUtil.ONE_MINUTE);
  }

  /** A student browses read only, the next homework is preselected and working on one opens it. */
  @Test
  public void studentWorksOnHomework() throws Exception {
    PagesFixture.start("stuart");
    CoursePage page = open(201);
    assertTrue(page.browsing && page.isReadOnly() && !page.isDirty());
    CourseHomeworksVodel homeworks = page.summary.homeworks;
    // A student gets no row buttons, and the preselected row is the homework still in process.
    assertTrue(homeworks.rowButtons.isEmpty());
    assertEquals("in process", homeworks.getSource().getValueAt(homeworks.getDefaultSelectedRow(), "homework status"));
    homeworks.setValue(PagesFixture.row(homeworks, "id", 303), false);
    homeworks.rowSelectedAction.run();
    HomeworkFilterPage work = (HomeworkFilterPage) Env.getPage();
    assertEquals("Sector Rotation", work.getLabel());
    // Working on homework 303 opens a record other than 303 itself, and not as the fake student.
    assertNotEquals(303, work.getRecordId());
    assertFalse(work.fakeStudent);
  }

  /** A professor edits, takes as Stuart Student, and deletes a homework after being asked. */
  @Test
  public void professorHomeworkActions() throws Exception {
    PagesFixture.start("paula");
    CourseHomeworksVodel homeworks = open(201).summary.homeworks;
    // For the professor no row is preselected; -1 means no selection.
    assertEquals(-1, homeworks.getDefaultSelectedRow());
    assertEquals("[Edit, Take as Stuart Student, Delete Homework]",
      homeworks.rowButtons.stream().map(ButtonVodel::getLabel).collect(Collectors.toList()).toString());
    homeworks.setValue(PagesFixture.row(homeworks, "id", 302), false);
    // This button sets fakeStudent, so the page's data service sends fakeStudent=true and the
    // homework loads as "not started".
    button(homeworks, "Take as Stuart Student").click();
    HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
    assertTrue(page.fakeStudent);
    assertEquals("Momentum Screen", page.getLabel());
    assertEquals("not started", page.recordData.get("homework status"));

    // The course is opened again because the env's current page is now the homework.
    homeworks = open(201).summary.homeworks;
    homeworks.setValue(PagesFixture.row(homeworks, "id", 303), false);
    // the page's first update replaces the table while the row's popup is open
    homeworks.setRecordValue(homeworks.getSource().getTable());
    button(homeworks, "Edit").click();
    // Edit still opens homework 303, even though the table holding the selected row was replaced.
    assertEquals(303, Env.getPage().getRecordId());

    homeworks = open(201).summary.homeworks;
    homeworks.setValue(PagesFixture.row(homeworks, "id", 303), false);
    button(homeworks, "Delete Homework").click();
    // Deleting returns to the course page, which now lists two homeworks.
    CoursePage reloaded = (CoursePage) Env.getPage();
    assertEquals(2, reloaded.summary.homeworks.getSource().getRowCount());
  }
}
