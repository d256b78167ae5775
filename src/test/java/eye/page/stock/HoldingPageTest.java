/*
 * Runs the client from EquitiesLab.main against the stub server. It checks that the resulting
 * HoldingPage lists the seeded account's portfolio and its single course, and that choosing the
 * course makes a browsing CoursePage the env's page. It also checks that a wrong password makes
 * sign-in fail with a UserException.
 */
package eye.page.stock;

import static org.junit.Assert.*;

import eye.client.connection.ClientConnectionService;
import eye.page.PagesFixture;
import eye.page.museum.vis.EquitiesLab;
import eye.util.UserException;
import eye.vodel.page.ClientLogging;
import eye.vodel.page.Env;
import eye.vodel.school.CoursePage;

import org.junit.After;
import org.junit.Test;

public class HoldingPageTest {

   @After
   public void tearDown() {
      PagesFixture.stop();
   }

   /** Main signs in and lists the account's portfolios and courses; picking one opens it. */
   @Test
   public void mainListsHoldingsAndOpensOne() throws Exception {
      PagesFixture.start("stuart");
      ClientLogging.clearClientLogs();
      EquitiesLab.main(new String[] { ClientConnectionService.PLAY_URL });
      HoldingPage page = (HoldingPage) Env.getPage();
      assertEquals("Stuart Class Portfolio", PagesFixture.row(page.portfolios, "id", 101).get("label"));
      assertEquals(1, page.courses.getSource().getRowCount());
      // Sets the selection without notifying and then runs the row action directly; that action is
      // what opens the course page.
      page.courses.setValue(PagesFixture.row(page.courses, "id", 201), false);
      page.courses.rowSelectedAction.run();
      CoursePage course = (CoursePage) Env.getPage();
      assertEquals("Investing 101", course.getLabel());
      assertTrue(course.browsing);
   }

   @Test(expected = UserException.class)
   public void refusedSignIn() throws Exception {
      PagesFixture.start("stuart");
      // Overrides the password the fixture derived from the user name, so the stub server refuses
      // the sign-in.
      System.setProperty("eye.password", "not-stuarts");
      new HoldingPage().run();
   }
}
