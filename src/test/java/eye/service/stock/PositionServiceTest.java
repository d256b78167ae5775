/*
 * Tests the position service against a stub server. StockFixture.start runs before each test and
 * gives it an empty service env, so PositionService.get returns a service with no positions.
 * Positions come in three ways: a loaded EyeTable (which goes back out through toTable), a list of
 * client orders applied by date, and an imported trade table tagged with a brokerage. Every order
 * the helper builds uses one ticker id, so each order test follows a single position as it grows,
 * flips, closes and ignores an order from another brokerage.
 */
package eye.service.stock;

import static eye.service.stock.StockFixture.day;
import static org.junit.Assert.*;

import eye.transfer.EyeTable;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Positions from a table, from orders and from an imported trade table. */
public class PositionServiceTest {
   private static final String HPQ = "s-HPQ-2O2";

   @Before
   public void setUp() throws Exception {
      StockFixture.start();
   }

   /**
    * Builds a stock order for the shared ticker id; the date string is parsed by the fixture with
    * the server date format.
    */
   private static ClientOrder order(double shares, double price, String date, String portfolio) throws Exception {
      return new ClientOrder(HPQ, shares, price, day(date), portfolio);
   }

   @Test
   public void tableInAndOut() throws Exception {
      PositionService ps = PositionService.get();
      // Starting from toTable gives a table with the columns loadPositions reads; each row fills
      // them as ticker id, shares, average cost, start date, brokerage, side and two trailing
      // values.
      EyeTable table = ps.toTable();
      table.addRow("s-MSFT-3K1", -20, 200, day("2021-03-01"), "etrade-1", "Short", 0, null);
      table.addRow(HPQ, 100, 10, day("2020-01-02"), "Simulator", "Long", 0, null);
      table.addRow("s-KO-1B8", 5, 0, day("2020-01-02"), "Simulator", "Long", 0, null);
      ps.loadPositions(table);
      assertTrue(ps.hasPositions());
      assertEquals("zero average cost is skipped", 2, ps.size());
      assertTrue(ps.getPosition(HPQ).isVirtual());
      assertFalse(ps.getPosition("s-MSFT-3K1").isVirtual());
      EyeTable out = ps.toTable();
      assertEquals(2, out.getRowCount());
      // by brokerage, then ticker id
      assertArrayEquals(table.getRow(1), out.getRow(0));
      // The Simulator row sorts ahead of the etrade-1 row, so input row 1 comes out first and
      // input row 0 second.
      assertArrayEquals(table.getRow(0), out.getRow(1));
   }

   @Test
   public void ordersAverageFlipAndClose() throws Exception {
      PositionService ps = PositionService.get();
      ClientOrder buy = order(100, 10, "2020-01-02", "Simulator");
      ClientOrder add = order(50, 12, "2020-02-03", "Simulator");
      ClientOrder sell = order(-50, 15, "2020-03-02", "Simulator");
      // applied by date, not in list order
      ps.updateFromOrders(Arrays.asList(sell, add, buy));
      EyePosition pos = ps.getPosition(HPQ);
      assertEquals(100, pos.getShares(), 0);
      // Only the buys set the average cost: (100 × 10 + 50 × 12) / 150 = 1600 / 150 ≈ 10.67. The
      // later sale of 50 at 15 leaves 100 shares at that same cost.
      assertEquals("a sale keeps the cost of a buy", 1600 / 150.0, pos.avgCost, 1e-9);
      // The service tags each order as it applies it: both buys as bought, the sale as sold.
      assertEquals(Arrays.asList(OrderType.BOUGHT, OrderType.BOUGHT, OrderType.SOLD),
            Arrays.asList(buy.getOrderType(), add.getOrderType(), sell.getOrderType()));

      ClientOrder elsewhere = order(10, 11, "2020-03-03", "etrade-1");
      // An order from a different brokerage still returns the existing position but leaves its
      // shares as they were.
      assertSame(pos, ps.updateFromStockOrder(elsewhere));
      assertEquals("one brokerage per stock", 100, pos.getShares(), 0);

      // Selling 150 from a long of 100 crosses zero, which gives a short of 50 whose cost and
      // start date come from this order alone.
      ClientOrder flip = order(-150, 14, "2020-04-01", "Simulator");
      ps.updateFromOrders(Arrays.asList(flip));
      assertEquals(-50, pos.getShares(), 0);
      assertEquals(14, pos.avgCost, 0);
      assertEquals(day("2020-04-01"), pos.start);
      pos.setCurPrice(7);
      // The expected 50 is (14 − 7) / 14 taken as a percentage, for a short entered at 14 and now
      // priced at 7.
      assertEquals("short gain", 50, pos.getNetGain(), 1e-9);

      ClientOrder cover = order(50, 13, "2020-05-01", "Simulator");
      // Buying 50 back closes the short: the order is tagged covered and the service drops the
      // position, while the old object keeps the exit price and date.
      ps.updateFromOrders(Arrays.asList(cover));
      assertEquals(OrderType.COVERED, cover.getOrderType());
      assertNull(ps.getPosition(HPQ));
      assertEquals(13, pos.endPrice, 0);
      assertEquals(day("2020-05-01"), pos.end);

      // The three-argument order carries no ticker, and the service returns null for it instead of
      // a position.
      assertNull("cash leaves positions alone", ps.updateFromStockOrder(new ClientOrder(500, day("2020-05-02"), "Simulator")));
   }

   @Test
   public void fractionalSharesAndOrdersWithoutPortfolio() throws Exception {
      PositionService ps = PositionService.get();
      // The first order, 2.5 shares at 10, opens the position, and the fractional count is kept
      // exactly.
      EyePosition pos = ps.updateFromStockOrder(order(2.5, 10, "2020-01-02", "etrade-1"));
      assertTrue(ps.hasPositions());
      assertEquals(2.5, pos.getShares(), 0);
      // A null portfolio is not counted as a conflicting brokerage, so the shares become 2.5 + 1.5
      // = 4.
      ps.updateFromStockOrder(order(1.5, 12, "2020-02-03", null));
      assertEquals("no portfolio is no conflict", 4, pos.getShares(), 0);
   }

   @Test
   public void importedTradeTable() throws Exception {
      PositionService ps = PositionService.get();
      EyeTable trades = new EyeTable();
      // The columns are named as the import reads them; their types are left null and the dates
      // are plain strings.
      for (String c : new String[] { "TickerId", "Shares", "End_Type", "Start_Date", "End_Date", "Start_Price", "End_Price" })
         trades.addColumn(c, null);
      trades.addRow(HPQ, 100, "still holding", "2020-01-02", null, 10, null);
      trades.addRow("s-MSFT-3K1", 20, "sold", "2020-01-02", "2021-01-04", 150, 210);
      // A share count of "many" cannot be read as a number, which is why this row is the one
      // skipped.
      trades.addRow("s-KO-1B8", "many", "still holding", "2020-01-02", null, 40, null);
      // The import returns true when it changed the positions, and false on a repeat of the same
      // trades.
      assertTrue(ps.updateFromPython(trades, "etrade-1"));
      assertTrue(ps.hasPositions());
      assertEquals("the bad row is skipped", 2, ps.size());
      EyePosition msft = ps.getPosition("s-MSFT-3K1");
      assertEquals("etrade-1", msft.getBrokerage());
      assertEquals(day("2021-01-04"), msft.end);
      // A sold row still becomes a position with its end date, and its gain follows the same
      // percentage rule: (210 − 150) / 150 = 40%.
      assertEquals(40, msft.getNetGain(), 1e-9);
      assertFalse("same trades, no change", ps.updateFromPython(trades, "etrade-1"));
   }
}
