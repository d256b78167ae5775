/*
 * Keeps the in-memory set of EyePosition objects, looked up by ticker id, in step with three
 * sources. loadPositions reads a stored positions table, updateFromPython reads a trade table from
 * the Python analysis, and updateFromStockOrder or updateFromOrders apply stock orders one at a
 * time. Order updates merge into an existing position: they average the cost, flip it between long
 * and short, or close it. The Python import replaces the whole set whenever it differs. toTable
 * writes the set back out in the column layout that loadPositions reads, and the static helpers
 * classify watchlist and brokerage names.
 */
package eye.service.stock;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.NamedMap;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.charactoristic.Lambda;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class PositionService extends EyeService implements PrettyPrintable {

   public static final String TYPE_COL = "position-type";
   public static final String WEIGHT_COL = "weight";
   public static final String VALUE_COL = "Estimated Value";
   public static final String UNKNOWN_BROKERAGE = "unknown";

   /**
    * Fetches the registered instance through ServiceUtil rather than constructing one.
    */
   public static PositionService get() {
      return ServiceUtil.reqService(PositionService.class);
   }

   /**
    * A name ending in " positions", or exactly "Simulator", marks a watchlist built from
    * positions.
    */
   public static boolean isPositionWatchlist(String name) {
      return name.endsWith(" positions") || isSimulator(name);
   }

   public static boolean isSimulator(String name) {
      return name.equals("Simulator");
   }

   public static boolean isVirtual(String brokerage) {
      // Brokerage names with a dash are real; any other, "unknown" included, is virtual. A null
      // name throws NullPointerException.
      return !brokerage.contains("-");
   }

   /**
    * Stays null until a load, add, reset or Python update assigns it; getAnyPosition, size and
    * toTable treat null as empty.
    */
   public NamedMap<EyePosition> all;

   /** caches */
   protected boolean hasPositions = false;

   /**
    * Returns null both when nothing is loaded and when the ticker has no position.
    */
   public EyePosition getAnyPosition(String tickerId) {
      if (all != null) {
         EyePosition p = all.get(tickerId);
         if (p != null) return p;
      }

      return null;
   }

   public EyePosition getPosition(String tickerId) {
      return getAnyPosition(tickerId);
   }

   public final EyePosition getPosition(TickerService.Ticker ticker) {
      return getPosition(ticker.getId());
   }

   public boolean hasPositions() {
      // ready() runs before the cached flag is read.
      ready();
      return hasPositions;
   }

   @Override
   public boolean isCritical() {
      return true;
   }

   /**
    * Loads positions from a data table
    */
   public void loadPositions(final EyeTable table) {
      if (all == null) all = new NamedMap<EyePosition>();
      // Reads the ticker id from column 0 and the rest by column name. The type column that
      // toTable writes is not read back, because the sign of shares gives it.
      for (int i = 0; i < table.getRowCount(); i++) {
         try {
            EyePosition pos = new EyePosition();
            pos.setTicker((String) table.getValueAt(i, 0));
            pos.setShares(table.getDoubleAt(i, "shares"));
            pos.avgCost = table.getDoubleAt(i, "avgCost");
            pos.start = (Date) table.getValueAt(i, "start");
            pos.setBrokerage((String) table.getValueAt(i, "brokerage"));

            // The endPrice column and its cells are optional; without a value endPrice stays 0.
            if (table.containsColumn("endPrice") && table.getValueAt(i, "endPrice") != null) {
               pos.endPrice = (Double) table.getValueAt(i, "endPrice");
            }

            // Gain percentages divide by average cost, so rows with a zero cost are reported and
            // not added.
            if (pos.avgCost == 0) {
               ServiceEnv.report(pos.getTicker().getLabel()
                     + " is being ignored as we don't know how to handle a 0 average cost");
            } else {
               addPosition(pos);
            }
         } catch (Throwable e) {
            // A bad row is reported and skipped; the rest still load.
            ServiceEnv.adminReport(e);
         }
      }
      // Follows the table's row count, not how many rows were added, so it is true even when every
      // row was skipped.
      hasPositions = table.getRowCount() > 0;
   }

   public void process(TickerTable table) {
   }

   public void removePosition(String id) {
      // Needs all to be set already; nothing here creates it.
      all.remove(id);
   }

   public void resetPositions() {
      // Replaces the map with an empty one and leaves hasPositions as it was.
      all = new NamedMap<EyePosition>();
   }

   public int size() {
      if (all == null) return 0;
      return all.getSize();
   }

   @Override
   public void toPrettyString(final String spaces, final StringBuilder sb) {
      toTable().toPrettyString(spaces, sb);
   }

   public EyeTable toTable() {
      // With nothing loaded, an empty table with just the headers is returned.
      if (all == null) return createPositionTable();

      ArrayList<EyePosition> positions = new ArrayList<EyePosition>(all.values());
      EyeTable table = createPositionTable();
      // Sorts by brokerage, then by ticker id within a brokerage, so all rows for brokerage "a-1"
      // come before those for "b-2".
      Collections.sort(positions, new Comparator<EyePosition>() {
         @Override
         public int compare(EyePosition a, EyePosition b) {
            assert a != null;
            assert b != null;
            assert a.getBrokerage() != null;
            assert b.getBrokerage() != null;

            if (a.getBrokerage().equals(b.getBrokerage())) return a.getName().compareTo(b.getName());

            return a.getBrokerage().compareTo(b.getBrokerage());
         }
      });
      for (EyePosition pos : positions) {
         assert pos.start != null;
         assert pos.getBrokerage() != null;

         // A zero-share position is reported and left out of the table.
         if (pos.getShares() == 0) {
            ServiceEnv.adminReport("How did shares get to 0:" + pos);
            continue;
         }
         // Values go in the column order set by createPositionTable: ticker, shares, cost, start,
         // brokerage, type, end price, end date.
         table.addRow(pos.getName(), pos.getShares(), pos.avgCost, pos.start, pos.getBrokerage(), pos.getPositionType()
               .name(), pos.endPrice, pos.end);
      }
      return table;
   }

   public <T> void updateFromOrders(List<? extends StockOrder> orders) {
      final StringBuilder buf = new StringBuilder("<HTML>");

      // Each order is typed, passed through ensureBuyingPower, validated and rendered into the
      // HTML buffer before a ticker order is applied to positions. Validation runs again after the
      // update.
      OrderService.visitOrders(orders, new OrderService.OrderVisitor<StringBuilder>(buf) {
         @Override
         public void visit() {
            buf.append("<div>");
            order.inferType();
            order.ensureBuyingPower();
            order.validate();
            order.toPrettyString("", buf);
            if (OrderType.isTicker(order)) {
               EyePosition pos = updateFromStockOrder(order);
               // A null end means the order left the position open, so its new size and cost are
               // appended; a closed position gets no holding line.
               if (pos.end == null) {
                  buf.append(", Holding ");
                  buf.append(ObjectUtil.format(pos.getShares()) + " shares with an average cost per share of "
                        + NumberUtil.formatCash(pos.avgCost));
               }
            } else {
               order.toPrettyString("", buf);
            }
            buf.append("</div><br/>");
            order.validate();
         }
      });
   }

   public boolean updateFromPython(EyeTable table, final String brokerage)
   {
      // An empty or null brokerage is refused before anything changes.
      if (StringUtil.isEmpty(brokerage)) throw new UserException("How did we end up with a null brokerage?", false);

      Log.config("Start position update with " + table.size() + " orders and brokerage " + brokerage, "data.analysis");

      ready();

      // Built fresh, so the import holds exactly the rows in the table; positions of other
      // brokerages already in memory are not carried over.
      final NamedMap<EyePosition> newPos = new NamedMap<EyePosition>();

      visitFromPython(table, new Lambda<EyePosition>() {
         @Override
         public boolean apply(EyePosition pos)
         {
            pos.setBrokerage(brokerage);
            newPos.put(pos);
            return true;
         }
      });

      // all is swapped only when the imported set differs, and the return value tells the caller
      // whether it was.
      if (ObjectUtil.notEquals(newPos, all)) {
         all = newPos;
         hasPositions = all.getSize() > 0;
         Log.config("Finished updating new positions", "data.analysis");
         return true;
      }

      Log.config("Finished updating positions", "data.analysis");
      return false;
   }

   /** @return position affected if any */
   public EyePosition updateFromStockOrder(StockOrder order) {
      // An order without a type gets one inferred first, since the ticker check below depends on
      // it.
      if (order.getOrderType() == null) {
         order.inferType();
      }
      // Cash and other non-ticker orders change no position, so null is returned for them.
      if (!OrderType.isTicker(order)) return null;
      order.ensureBuyingPower();
      return updatePositionFromOrder(order);
   }

   protected void addPosition(EyePosition pos) {
      // Creates the map on first use, so an add works before any load.
      if (all == null) all = new NamedMap<EyePosition>();
      all.put(pos);
      hasPositions = true;
      // Validation runs after the put, so a position without a start date is already stored when
      // the exception leaves.
      pos.validate();
   }

   /**
    * Opens a position from the order. Cost and current price both start at the order price, the
    * start is the order date, shares keep their sign, and a missing portfolio becomes the
    * "unknown" brokerage.
    */
   protected EyePosition createPosition(final AbstractOrder order) {
      TickerService.Ticker ticker = order.getTicker();
      assert order.getShares() != 0;
      assert ticker != null : order.getCompany() + " should be a known company...";
      EyePosition s = new EyePosition();
      s.setTicker(ticker.getId());
      s.avgCost = order.getPrice();
      assert order.getPrice() != -1 : order + " should not have null price";
      s.setCurPrice(order.getPrice());
      s.start = order.getDate();
      s.setShares(order.getShares());
      if (order.getPortfolio() != null) {
         s.setBrokerage(order.getPortfolio());
      } else {
         s.setBrokerage(UNKNOWN_BROKERAGE);
      }
      addPosition(s);
      return s;
   }

   protected EyeTable createPositionTable() {
      final EyeTable table = new EyeTable();
      table.addColumn("TickerId", EyeType.String);
      table.addColumn("shares", EyeType.Float);
      table.addColumn("avgCost", EyeType.Float);
      table.addColumn("start", EyeType.DateOnly);
      table.addColumn("brokerage", EyeType.String);
      table.addColumn("type", EyeType.String);
      table.addColumn("endPrice", EyeType.Float);
      table.addColumn("end", EyeType.DateOnly);
      table.setName("positions");
      return table;
   }

   @Override
   protected void init() {
   }

   protected EyePosition updatePositionFromOrder(final AbstractOrder o) {
      // Looked up by ticker only, so at most one position per ticker exists, whatever the
      // brokerage.
      EyePosition pos = getAnyPosition(o.getTickerId());
      if (pos == null) {
         pos = createPosition(o);
      } else {
         // Positions can be held in only one brokerage
         if ((o.getPortfolio() != null && !UNKNOWN_BROKERAGE.equals(o.getPortfolio()) && !UNKNOWN_BROKERAGE.equals(pos.getBrokerage()))
               && (!pos.getBrokerage().equals(o.getPortfolio()))) {

            // "unknown" on either side, or no portfolio, matches any brokerage. On a real conflict
            // the order is reported and dropped, and the position is returned unchanged.
            String msg = "A position for " + o.getCompany() + " already exists in " + pos.getBrokerage()
                  + "  so cannot be added to " + o.getPortfolio() + "  \n" + "  as each stock can only be held in one"
                  + " brokerage\n ";
            ServiceEnv.get().emergencyReport(msg);
            return pos;
         }

         // Worked case with 100 held long at cost 10. An order of -100 gives 0 and closes the
         // position. An order of -150 gives -50, a flip to short at the order price. An order of
         // +50 moving 600 in cash gives 150 shares at (1000 + 600) / 150 ≈ 10.67.
         double shares = o.getShares() + pos.getShares();
         // A flip means the new total has the opposite sign: negative while the position was long,
         // or positive while it was short. Zero is handled first.
         boolean flip = (shares < 0) == pos.isLong();
         if (shares == 0) {
            // The closed position is removed from the map, but it still gets its exit price and
            // date and is returned to the caller.
            removePosition(o.getTickerId());
            pos.endPrice = o.getPrice();
            pos.end = o.getDate();
         } else if (flip) {
            // we flipped over to a short or long from a long or short
            pos.avgCost = o.getPrice();
            pos.start = o.getDate();
            pos.setShares(shares);
         } else {
            if (pos.getPositionType() == o.getPositionType()) {// can only alter avgCost if same type!
               // Absolute values let shorts average the same way as longs: the stored cost times
               // the held shares, plus the cash this order moved.
               double totalPurchase = Math.abs(pos.avgCost * pos.getShares()) + Math.abs(o.getBuyingPowerChange());

               pos.avgCost = Math.abs(totalPurchase / shares);
            }
            pos.setShares(shares);
         }
      }
      return pos;
   }

   protected void visitFromPython(final EyeTable table, Lambda<EyePosition> lambda) {
      int tickerCol = table.findColumn("TickerId");
      int shareCol = table.findColumn("Shares");
      // Columns are located by header name rather than by position.
      int typeCol = table.findColumn("End_Type");

      int startDate = table.findColumn("Start_Date");
      int endDate = table.findColumn("End_Date");
      int startPrice = table.findColumn("Start_Price");
      int endPrice = table.findColumn("End_Price");

      for (int i = 0; i < table.size(); i++) {
         EyePosition p = new EyePosition();
         try {
            p.setTicker((String) table.get(i, tickerCol));
            p.setShares(table.getDouble(i, shareCol));
            // A row with any type other than "still holding" is a closed trade, so its exit price
            // becomes both the end price and the current price, and its end date is set.
            if (!table.get(i, typeCol).equals("still holding")) {
               p.endPrice = table.getDouble(i, endPrice);
               p.end = table.getDate(i, endDate);
               p.setCurPrice(p.endPrice); // we exit on this date
            }
            p.start = table.getDate(i, startDate);
            p.avgCost = table.getDouble(i, startPrice);
            // The lambda sees each row that was read without error. A row that throws is reported
            // as a UserException and skipped, and the loop goes on.
            lambda.apply(p);
         } catch (Throwable e) {
            ServiceEnv.report(new UserException("Cannot import trade for " + p.getTicker(), e));
         }
      }
   }
}
