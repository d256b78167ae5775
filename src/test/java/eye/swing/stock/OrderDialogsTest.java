/*
 * Tests two order flows on a portfolio page. Each runs against a server that PagesFixture.start
 * brings up for a named user, and tearDown stops it. open loads a PortfolioPage by record id, and
 * offersImport renders the page's orders table and searches the widgets for an Import Trades
 * button. The import test checks which users get that button, turns typed text into orders with
 * ImportStockDialog.addTrades, stores them and reloads. The edit test selects order 1003, opens
 * its editor and saves through UpdateOrderView.save. After each reload the new page is read from
 * Env.getPage.
 */
package eye.swing.stock;

import static org.junit.Assert.*;

import eye.page.PagesFixture;
import eye.page.folio.PortfolioPage;
import eye.page.folio.UpdateOrderVodel;
import eye.page.stock.OrderVodel;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.PositionService;
import eye.swing.SwingRenderingService;
import eye.util.DateUtil;
import eye.util.UserException;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Test;

/** The work of the import-trades and edit-order dialogs, against the stand-in server. */
public class OrderDialogsTest {
   static {
      // as the README starts the client: without -ea, so an order's validation and not ClientOrder's assert refuses price 0
      OrderDialogsTest.class.getClassLoader().setClassAssertionStatus("eye.service.stock.ClientOrder", false);
   }

   @After
   public void tearDown() {
      PagesFixture.stop();
   }

   /**
    * The id must be set before run, which loads that portfolio; the page is returned so the call
    * can feed straight into offersImport.
    */
   private static PortfolioPage open(PortfolioPage page, long id) {
      page.setRecordId(id);
      page.run();
      return page;
   }

   private static boolean offersImport(PortfolioPage page) {
      return find(new SwingRenderingService().ensureWidget(page.orders), "Import Trades");
   }

   /**
    * Depth-first search. Because && binds tighter than ||, a child matches either as a button
    * whose text equals the label exactly, or as a container with such a button further down.
    */
   private static boolean find(Container c, String text) {
      for (Component child : c.getComponents())
         if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
               || child instanceof Container && find((Container) child, text))
            return true;
      return false;
   }

   /** Offered to an investor only; the entered trades are added and the page reloads with them. */
   @Test
   public void importTradesAddsThem() throws Exception {
      // stuart on portfolio 101, and paula viewing it as professor over a date range, must not get
      // the button; ivan on 105 must.
      PagesFixture.start("stuart");
      assertFalse(offersImport(open(new PortfolioPage(), 101)));
      PagesFixture.start("paula");
      PortfolioPage prof = new PortfolioPage();
      prof.professor = true;
      prof.requestedStart = DateUtil.serverFormat.parse("2024-01-02");
      prof.requestedEnd = DateUtil.getPureDate();
      assertFalse(offersImport(open(prof, 101)));

      PagesFixture.start("ivan");
      PortfolioPage page = open(new PortfolioPage(), 105);
      assertTrue(offersImport(page));
      int before = page.orders.getSource().getRowCount();
      OrderVodel trades = new OrderVodel();
      assertTrue(ImportStockDialog.addTrades(trades, "HPQ, 100, 27.5, 2024-05-01\nAAPL 10").startsWith("Line 2"));
      assertNull(trades.orders);
      // A null result means the text was accepted; a blank line, a trailing newline and
      // tab-separated fields pass here alongside the comma-separated line.
      assertNull(ImportStockDialog.addTrades(trades, "HPQ, 100, 27.5, 2024-05-01\n\nAAPL\t-50\t180\t2024-06-03\n"));
      // what OrderTableView's dialog then does
      SimBrokerageService.get().addOrders(trades.orders);
      SimBrokerageService.get().updatePortfolio();
      page.reload();
      // reload puts a new page in the environment, so the counts are read from that one.
      PortfolioPage reloaded = (PortfolioPage) Env.getPage();
      assertEquals(before + 2, reloaded.orders.getSource().getRowCount());
      assertEquals(100.0, PagesFixture.row(reloaded.backtest.map, "Ticker", "HPQ").get("Shares"));
      assertEquals(200, PositionService.get().getPosition("s-AAPL-0P1").getShares(), 0);
   }

   /** A wrong sign or price 0 is refused for the user and nothing stored; a right order is stored under the same id. */
   @Test
   public void editOrderSavesUnderSameId() throws Exception {
      PagesFixture.start("stuart");
      PortfolioPage page = open(new PortfolioPage(), 101);
      // false marks the selection as not a user change; the first row button then opens the editor
      // for the selected order.
      page.orders.setValue(PagesFixture.row(page.orders, "order-id", 1003), false);
      page.orders.rowButtons.get(0).click();
      UpdateOrderVodel edit = page.orders.editOrder;
      edit.shares.setValue(-20.0, false);
      // A wrong sign comes back as a message string rather than an exception.
      assertEquals("When buying or covering, must have positive shares", UpdateOrderView.save(edit));
      edit.shares.setValue(120.0, false);
      edit.price.setValue(0.0, false);
      // Price 0 throws instead of returning a message.
      String refused = assertThrows(UserException.class, () -> UpdateOrderView.save(edit)).getMessage();
      assertTrue(refused, refused.endsWith("needs a price"));
      // Neither refused save touched the stored position.
      assertEquals(200, PositionService.get().getPosition("s-AAPL-0P1").getShares(), 0);
      edit.price.setValue(180.0, false);
      assertNull(UpdateOrderView.save(edit));
      assertEquals(120, PositionService.get().getPosition("s-AAPL-0P1").getShares(), 0);
      page.reload();
      PortfolioPage reloaded = (PortfolioPage) Env.getPage();
      assertEquals(6, reloaded.orders.getSource().getRowCount());
      assertEquals(120.0, PagesFixture.row(reloaded.orders, "order-id", 1003).get("shares"));
   }
}
