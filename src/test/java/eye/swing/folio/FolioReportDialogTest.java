/*
 * Tests the portfolio report dialog in a real Swing window against a stub server, and skips itself
 * when there is no display. open signs a user in through PagesFixture, renders a page, clicks its
 * report button and waits for the dialog. click presses a dialog button and reads the HTML report
 * that appears in the temp directory. Reports already there are remembered, each new one is
 * claimed once and deleted after it is read, and tearDown stops the fixture, restores the page
 * mode and disposes every window.
 */
package eye.swing.folio;

import static org.junit.Assert.*;

import eye.page.PagesFixture;
import eye.page.folio.PortfolioPage;
import eye.page.stock.EyeRef;
import eye.service.ServiceUtil;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.EyeList;
import eye.util.DateUtil;
import eye.vodel.page.PageVodel;
import eye.vodel.school.CoursePage;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/** The report dialog in the client's window, against the stand-in server; needs a display. */
public class FolioReportDialogTest {
   private static final File TMP = new File(System.getProperty("java.io.tmpdir"));
   /**
    * Holds the reports already in the temp directory when the test instance is built, so click
    * only takes files made after that; every claimed name is added here too.
    */
   private final Set<String> seen = new HashSet<String>(reports());
   /**
    * Saved at construction and put back in tearDown, because open switches the global mode to
    * swing.
    */
   private final PageVodel.Mode mode = PageVodel.MODE;

   /** Swing rendering without message boxes, which would wait for a click. */
   public static class QuietRenderingService extends SwingRenderingService {
      @Override
      public void report(CharSequence s) {
      }
   }

   @After
   public void tearDown() {
      PagesFixture.stop();
      PageVodel.MODE = mode;
      for (Window w : Window.getWindows())
         w.dispose();
      // Reset so that a later test starts without this test's root.
      S.root = null;
   }

   private static Set<String> reports() {
      Set<String> names = new HashSet<String>();
      for (String name : TMP.list())
         if (name.startsWith("portfolio-report-"))
            names.add(name);
      return names;
   }

   private static <T> T await(Callable<T> found) throws Exception {
      // Polls up to 200 times, 50 ms apart, for about 10 seconds. Both null and Boolean.FALSE mean
      // "not yet", so a Callable may return either a value or a boolean condition.
      for (int i = 0; i < 200; i++) {
         T t = found.call();
         if (t != null && !Boolean.FALSE.equals(t))
            return t;
         Thread.sleep(50);
      }
      throw new AssertionError("timed out");
   }

   private String click(Container c, String text) throws Exception {
      AbstractButton button = find(c, AbstractButton.class, text);
      // The click runs later on the event thread, so this thread is free to wait for the file
      // while the dialog works.
      SwingUtilities.invokeLater(button::doClick);
      // seen.add is true only for a name not seen before, so each click claims one new report even
      // if older files remain.
      File report = await(() -> {
         for (String name : reports())
            if (seen.add(name))
               return new File(TMP, name);
         return null;
      });
      // the stand-in creates the file before it writes it
      String html = await(() -> {
         // The file is read again on each poll; until it ends with the closing tag and newline the
         // poll returns null and goes on.
         String written = new String(Files.readAllBytes(report.toPath()));
         return written.endsWith("</html>\n") ? written : null;
      });
      // Deleted once read; its name stays in seen.
      report.delete();
      return html;
   }

   @SuppressWarnings("unchecked")
   public static <T> T find(Container c, Class<T> type, String text) {
      for (Component child : c.getComponents()) {
         // Searches the component tree depth-first. When text is given, a match is cast to
         // AbstractButton to compare its label, so text only works with button types; JTextField
         // lookups pass null.
         if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
            return (T) child;
         T t = child instanceof Container ? find((Container) child, type, text) : null;
         if (t != null)
            return t;
      }
      return null;
   }

   /** Runs the page as the user in the client's window and opens its report dialog. */
   private static FolioReportDialog open(String user, PageVodel page, String report) throws Exception {
      // Comes first so that a headless run skips the test before any server or page is started.
      Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
      PagesFixture.start(user);
      PageVodel.MODE = PageVodel.Mode.swing;
      ServiceUtil.replaceService(new QuietRenderingService(), true);
      page.run();
      // The widget may not exist yet when run returns, so this waits for it and for a button
      // carrying the report's label inside it.
      AbstractButton open = await(() -> page.getWidget() == null ? null
            : find((Container) page.getWidget(), AbstractButton.class, report));
      SwingUtilities.invokeLater(open::doClick);
      // Only a dialog that is showing counts, so a disposed dialog is not taken.
      return await(() -> {
         for (Window w : Window.getWindows())
            if (w instanceof FolioReportDialog && w.isShowing())
               return (FolioReportDialog) w;
         return null;
      });
   }

   /** Lists the portfolios; Test Sample Row, Test Current Portfolio and Run (after a removal) each report on theirs. */
   @Test
   public void reportsOnListedPortfolios() throws Exception {
      PortfolioPage page = new PortfolioPage();
      page.setRecordId(102);
      FolioReportDialog dialog = open("alice", page, "Portfolio Report");
      EyeList<EyeRef> list = await(() -> find(dialog, EyeList.class, null));
      // The signed-in user has two portfolios listed.
      assertEquals(2, list.getModel().getSize());

      String sample = click(dialog, "Test Sample Row");
      // The != works as an exclusive or: the sample row report names exactly one of the two
      // portfolios.
      assertTrue(sample.contains("Alice Class Portfolio") != sample.contains("Alice Growth"));
      String current = click(dialog, "Test Current Portfolio");
      assertTrue(current.contains("Alice Class Portfolio") && !current.contains("Alice Growth"));

      // The selection and the removal run on the event thread and are finished before the list is
      // read.
      SwingUtilities.invokeAndWait(() -> {
         list.setSelectedIndex(0);
         list.getActionMap().get("remove").actionPerformed(null);
      });
      assertEquals("Alice Growth", list.getModel().getElementAt(0).recordLabel);
      // OK runs the report for what is left in the list and then closes the dialog; the last await
      // waits for that.
      String run = click(dialog, "OK");
      assertTrue(run.contains("Alice Growth") && !run.contains("Alice Class Portfolio"));
      await(() -> !dialog.isShowing());
   }

   /** In professor mode: the student's portfolio is reported on, with its own label. */
   @Test
   public void reportsOnStudentPortfolioForProfessor() throws Exception {
      PortfolioPage page = new PortfolioPage();
      // Professor mode, with a requested portfolio and a date range from a fixed start to today.
      page.professor = true;
      page.requestedPort = 101;
      page.requestedStart = DateUtil.serverFormat.parse("2024-01-02");
      page.requestedEnd = DateUtil.getPureDate();
      String current = click(open("paula", page, "Portfolio Report"), "Test Current Portfolio");
      // The portfolio's label is expected inside a table cell of the report's HTML.
      assertTrue(current, current.contains("<td>Stuart Class Portfolio<td>"));
   }

   /** On a course page: the current course stands for its students' portfolios. */
   @Test
   public void reportsOnCoursePortfolios() throws Exception {
      CoursePage page = new CoursePage();
      page.setRecordId(201);
      // The course report covers the portfolios of both students.
      String current = click(open("paula", page, "Course Portfolio Report"), "Test Current Portfolio");
      assertTrue(current, current.contains("Stuart Class Portfolio") && current.contains("Alice Class Portfolio"));
   }
}
