/*
 * Runs each CourseDataService call against the StubServer that PagesFixture starts, signed in as
 * "paula", and checks the tables and records that come back. courseCalls opens course 201 through
 * CoursePageTest.open before it asks CourseDataService.get() for the service. Its calls change
 * server data, so the steps must stay in this order: importing adds grade columns, and removing a
 * student shows up only after update. unsavedCourseWarning reads the "render" logger through its
 * own handler to check the message shown to the user.
 */
package eye.vodel.school;

import static org.junit.Assert.*;

import eye.page.PagesFixture;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

/** Each CourseDataService call against the stand-in server. */
public class CourseDataServiceTest {

  @After
  public void tearDown() {
    // Clears the service env and the global services and stops the server, so the next test starts
    // from nothing.
    PagesFixture.stop();
  }

  @Test
  public void courseCalls() throws Exception {
    PagesFixture.start("paula");
    CoursePage page = CoursePageTest.open(201);
    CourseDataService data = CourseDataService.get();

    EyeTable grades = data.getHomeworkGrades();
    assertTrue(grades.containsColumn("Value Screen grade"));
    assertEquals(3, grades.getRowCount());
    EyeTable listings = data.getHomeworksForImport();
    assertEquals(4, listings.getRowCount());
    EyeTable overview = data.getPortfolios();
    assertEquals(3, overview.getRowCount());

    EyeRecord imported = data.importHomework(304L);
    assertEquals("Risk and Diversification", imported.get("label"));
    // Fetched again after the import, so the count includes the imported homework's column.
    assertEquals(4, data.getHomeworkGrades().getColumnCount() - 5);

    data.removeStudent("bob");
    // Re-reads the page from the server; without this the students table would still hold its
    // three rows.
    data.update();
    assertEquals(2, page.students.getSource().getRowCount());

    EyeRecord created = data.create("Investing 201");
    assertEquals("Investing 201", created.get("label"));
    assertTrue(created.getId() > 202);
  }

  @Test
  public void unsavedCourseWarning() throws Exception {
    PagesFixture.start("paula");
    // A run page with no saved record, so it has no course id for the import to use.
    new CoursePage().run();
    List<String> reports = new ArrayList<String>();
    Logger render = Log.getLogger("render");
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        reports.add(record.getMessage());
      }
      public void flush() {
      }
      public void close() {
      }
    };
    // Level ALL keeps the logger's own level from dropping the report before the handler sees it.
    render.setLevel(Level.ALL);
    render.addHandler(handler);
    try {
      assertNull("an unsaved course has no id to import into", CourseDataService.get().importHomework(301L));
      assertEquals("[Must save a course before you can add homeworks to it]", reports.toString());
    } finally {
      // Removed in finally so that later tests in the same JVM don't keep adding to this list.
      render.removeHandler(handler);
    }
  }
}
