/*
 * Tests the course page's Swing view as the professor against a stub server, and skips when there
 * is no display. open goes to a course through NavService, waits for the CourseView and lets the
 * event queue settle. One test answers the reset dialog from a helper thread and waits for the
 * student's grade to clear; the other checks when the folio key field takes its text on focus
 * loss. tearDown stops the fixture, sets the mode to mock and disposes all windows.
 */
package eye.swing.school;

import static org.junit.Assert.*;

import eye.page.PagesFixture;
import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.swing.EyeDialog;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.swing.S;
import eye.swing.folio.FolioReportDialogTest;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.school.CoursePage;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/** The reset dialog: the professor resets a student's homework through the course page's widget. */
public class CourseViewTest {

   @After
   public void tearDown() {
      PagesFixture.stop();
      PageVodel.MODE = PageVodel.Mode.mock;
      for (Window w : Window.getWindows())
         w.dispose();
      S.root = null;
   }

   @Test
   public void resetDialogResetsTheCheckedHomework() throws Exception {
      CoursePage page = open(201);
      // Selects the student's row so the reset applies to it; the grade starts out as a number.
      page.studentHomeworks.setValue(PagesFixture.row(page.studentHomeworks, "owner", "stuart"), false);
      assertFalse(((Double) page.studentHomeworks.getValue().get("Value Screen grade")).isNaN());

      // Started before the click so it is already watching when the dialog shows. It polls for up
      // to 10 seconds, then on the event thread ticks the Value Screen box and presses the default
      // button, and then ends.
      Thread clicker = new Thread(() -> {
         try {
            for (int i = 0; i < 200; i++) {
               for (Window w : Window.getWindows())
                  if (w instanceof EyeDialog && w.isShowing()) {
                     SwingUtilities.invokeAndWait(() -> {
                        check((Container) w, "Value Screen");
                        ((EyeDialog) w).getRootPane().getDefaultButton().doClick();
                     });
                     return;
                  }
               Thread.sleep(50);
            }
         } catch (Exception e) {
            throw new AssertionError(e);
         }
      });
      clicker.start();
      page.resetHomeworks.click();
      // join waits for the clicker, so the dialog has been answered before polling begins.
      clicker.join();

      // The reset finishes in the background, so the grade is polled for up to 10 seconds until it
      // turns NaN.
      for (int i = 0; i < 200 && !((Double) grade(page)).isNaN(); i++)
         Thread.sleep(50);
      assertTrue(((Double) grade(page)).isNaN());
   }

   @Test
   public void emptyKeyChangesOnlyWhenTyped() throws Exception {
      CoursePage page = open(202);
      JTextField editor = FolioReportDialogTest.find((Container) page.folioKey.getWidget(), JTextField.class, null);
      // Losing focus with nothing typed leaves the key empty.
      loseFocus(editor);
      assertEquals("", page.folioKey.getValue());
      // A typed key is still taken when the field loses the focus.
      SwingUtilities.invokeAndWait(() -> editor.setText("Class"));
      loseFocus(editor);
      assertEquals("Class", page.folioKey.getValue());
      // The key's save and reload finish before the page stops.
      ServiceEnv.executor.shutdown();
      assertTrue(ServiceEnv.executor.awaitTermination(10, TimeUnit.SECONDS));
      // resetExecutor is called on the event thread once the old executor has drained.
      SwingUtilities.invokeAndWait(ServiceUtil::resetExecutor);
   }

   private static void loseFocus(JTextField editor) throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         // Calls every focus listener's focusLost directly on the event thread instead of moving
         // real focus.
         for (FocusListener listener : editor.getFocusListeners())
            listener.focusLost(new FocusEvent(editor, FocusEvent.FOCUS_LOST));
      });
   }

   /** Opens the course as the professor, rendered, once its view shows. */
   private static CoursePage open(long course) throws Exception {
      Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
      PagesFixture.start("paula");
      PageVodel.MODE = PageVodel.Mode.swing;
      ServiceUtil.replaceService(new FolioReportDialogTest.QuietRenderingService(), true);
      NavService.get().goForward(new EyeRef(EyeType.course, course, null));
      CoursePage page = (CoursePage) Env.getPage();
      // Polls for up to 10 seconds until the page's widget is a CourseView.
      for (int i = 0; i < 200 && !(page.getWidget() instanceof CourseView); i++)
         Thread.sleep(50);
      assertTrue(page.getWidget() instanceof CourseView);
      SwingUtilities.invokeAndWait(() -> {}); // until the view is built
      return page;
   }

   private static Object grade(CoursePage page) {
      // Looks the row up again on each call, so a poll sees the refreshed table data.
      return PagesFixture.row(page.studentHomeworks, "owner", "stuart").get("Value Screen grade");
   }

   private static void check(Container c, String text) {
      for (Component child : c.getComponents()) {
         // Ticks every check box with that text anywhere in the tree, not only the first one.
         if (child instanceof JCheckBox && text.equals(((JCheckBox) child).getText()))
            ((JCheckBox) child).setSelected(true);
         else if (child instanceof Container)
            check((Container) child, text);
      }
   }
}
