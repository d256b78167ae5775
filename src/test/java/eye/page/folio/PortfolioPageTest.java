/*
 * Drives PortfolioPage against the stub server that PagesFixture starts: an owner opening
 * portfolio 101, a professor viewing it over a date range, and the order editor's validation and
 * update. Each test starts the fixture as a seeded user, and tearDown stops it so the next test
 * gets a new server and cleared services.
 */
package eye.page.folio;

import static org.junit.Assert.*;

import eye.page.PagesFixture;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.OrderType;
import eye.service.stock.PositionService;
import eye.util.DateUtil;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

public class PortfolioPageTest {

   @After
   public void tearDown() {
      PagesFixture.stop();
   }

   /**
    * Sets the record id before calling run, so run loads that portfolio.
    */
   private static PortfolioPage open(long id) {
      PortfolioPage page = new PortfolioPage();
      page.setRecordId(id);
      page.run();
      return page;
   }

   /** The owner's page loads holdings, orders, summary and chart, and binds the simulator. */
   @Test
   public void ownerLoadsHoldingsAndTradesThem() throws Exception {
      PagesFixture.start("stuart");
      PortfolioPage page = open(101);
      assertEquals("Stuart Class Portfolio", page.getLabel());
      assertTrue(page.summary instanceof PortfolioSummaryVodel);
      assertFalse(page.summary instanceof PortfolioSummaryForProfVodel);
      // Rows are looked up by the Ticker column and read as TableView would hand them to the
      // vodel.
      assertEquals("still holding", PagesFixture.row(page.backtest.map, "Ticker", "HPQ").get("End_Type"));
      assertEquals(600.0, PagesFixture.row(page.backtest.map, "Ticker", "HPQ").get("Shares"));
      assertEquals(6, page.orders.getSource().getRowCount());
      assertTrue(page.backtest.chart.datum.dates.length > 10);
      // The owner's page binds the simulator brokerage, and the position service then reflects its
      // holdings: HPQ at 600 shares, no XOM.
      assertSame(page.getBrokerageIfSame(), SimBrokerageService.get());
      assertTrue(BrokerageService.isLive());
      assertEquals(600, PositionService.get().getPosition("s-HPQ-2O2").getShares(), 0);
      assertNull(PositionService.get().getPosition("s-XOM-6T2"));
   }

   /** A professor's view of a student portfolio is labelled with its range and cannot trade it. */
   @Test
   public void professorModeLabelsTheRange() throws Exception {
      PagesFixture.start("paula");
      Date start = DateUtil.serverFormat.parse("2024-01-02"), end = DateUtil.serverFormat.parse("2024-06-01");
      // Professor mode is set through fields before run rather than with setRecordId, yet run
      // still leaves the record id at 101.
      PortfolioPage page = new PortfolioPage("Student Portfolio");
      page.professor = true;
      page.requestedPort = 101;
      page.requestedStart = start;
      page.requestedEnd = end;
      page.run();
      assertEquals(101, page.getRecordId());
      // The label is the formatted date range followed by the portfolio name.
      assertEquals(DateUtil.format(start, end) + " Stuart Class Portfolio", page.getLabel());
      assertTrue(page.summary instanceof PortfolioSummaryForProfVodel);
      assertEquals("stuart", page.getFields().stream().filter(f -> "owner".equals(f.getName())).findFirst().get().getValue());
      // No brokerage is bound in professor mode, which is what keeps the view from trading.
      assertNull(page.getBrokerageIfSame());
      // orders after the range are left out
      assertEquals(4, page.orders.getSource().getRowCount());
   }

   /** An order-table row fills the editor; each type's sign rule; an accepted order keeps its id. */
   @Test
   public void editOrderKeepsItsId() throws Exception {
      PagesFixture.start("stuart");
      PortfolioPage page = open(101);
      // Selecting a row without notifying and then clicking the first row button loads that row
      // into editOrder.
      page.orders.setValue(PagesFixture.row(page.orders, "order-id", 1002), false);
      page.orders.rowButtons.get(0).click();
      UpdateOrderVodel edit = page.orders.editOrder;
      assertEquals(1002, edit.orderId);
      assertEquals("HPQ", edit.ticker.getTicker().getSymbol());

      // Order 1002 is loaded as a buy or cover, so negative shares break its sign rule.
      edit.shares.setValue(-5.0, true);
      assertEquals("When buying or covering, must have positive shares", edit.addOrder());
      // Switching to SOLD flips the rule: shares must now be negative.
      edit.orderType = OrderType.SOLD;
      edit.shares.setValue(5.0, true);
      assertEquals("When selling or shorting, must have negative shares", edit.addOrder());
      // With the ticker cleared and the sign correct, the company check is the one that fails.
      edit.ticker.setValue(null, true);
      edit.shares.setValue(-5.0, true);
      assertEquals("Requires Company when SOLD", edit.addOrder());

      // Order 1001 loads with a price of 100000; for it only the price may change, so changing
      // shares is refused.
      page.orders.setValue(PagesFixture.row(page.orders, "order-id", 1001), false);
      page.orders.rowButtons.get(0).click();
      assertEquals(100000.0, edit.price.getValue(), 0);
      edit.shares.setValue(3.0, true);
      assertEquals("Can only modify price. ", edit.addOrder());
      edit.shares.setValue(0.0, true);
      edit.price.setValue(-1.0, true);
      assertTrue(edit.addOrder().startsWith("Currently, can only add cash"));
      // None of the rejected attempts produced an order list.
      assertNull(edit.orders);

      page.orders.setValue(PagesFixture.row(page.orders, "order-id", 1002), false);
      page.orders.rowButtons.get(0).click();
      // A valid share count on order 1002 is accepted, as addOrder returns null, and the resulting
      // order keeps id 1002 instead of getting a new one.
      edit.shares.setValue(900.0, true);
      assertNull(edit.addOrder());
      assertEquals(1002, edit.orders.get(0).getId());
   }
}
