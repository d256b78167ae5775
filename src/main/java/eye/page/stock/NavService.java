package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.page.folio.PortfolioPage;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.school.CoursePage;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.service.RenderingService;

/**
 * Moves the client from page to page in its window: goForward leaves the current page (once the
 * rendering service allows it) and runs the next one, or the page of a record reference.
 */
public class NavService extends EyeService {

   /** When set, the client sends nothing to the server's remote log. */
   public static boolean IGNORE_BACKTEST_DATA;

   public NavService() {
      globalService = true;
   }

   public static NavService get() {
      return ServiceUtil.requireService(NavService.class);
   }

   /** Opens the page of the record: a student only browses a course. */
   public void goForward(EyeRef ref) {
      PageVodel page;
      switch (ref.recordType) {
      case portfolio:
         page = new PortfolioPage();
         break;
      case course:
         page = new CoursePage();
         page.browsing = EqClientAuthService.get().isStudent();
         break;
      case homework:
         page = new HomeworkFilterPage();
         break;
      case pickFilter:
         page = new PickFilterPage();
         break;
      default:
         throw new IllegalArgumentException("No page shows a " + ref.recordType);
      }
      page.setRecordId(ref.recordId);
      goForward(page);
   }

   public void goForward(PageVodel page) {
      Env current = Env.get();
      if (current == null) {
         page.run();
         return;
      }
      RenderingService.get().canLeavePage(() -> {
         current.close();
         page.run();
      });
   }

   @Override
   protected void init() {
   }
}
