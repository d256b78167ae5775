// Stand-in for the client's server: portfolio holdings, the simulated brokerage and portfolio reports.
package stubserver;

import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubState.Order;
import stubserver.StubState.Portfolio;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static java.util.Objects.requireNonNullElse;
import static stubserver.StubState.date;
import static stubserver.StubState.num;
import static stubserver.StubState.record;
import static stubserver.StubState.table;
import static stubserver.StubState.today;

/**
 * Portfolio actions: holdings, positions and values are computed from a portfolio's orders and the price state.
 */
class Folios {
   private static final String HOLDING_COLUMNS = "id,Ticker,Company,Shares,Start,End,Start Price,End Price,Return,Value,RawWeight,Weight,Start Trade Type,Start Type,End_Type";
   private static final String HOLDING_TYPES = "String String String Float DateOnly DateOnly Float Float Float Float Float Float String String String";
   private static final String ORDER_COLUMNS = "id,owner,type,order-id,is-pending,order-type,ticker-id,ticker,shares,price,available-change,date,portfolio";
   private static final String ORDER_TYPES = "~ String String ~ ~ String String String Float Float Float DateOnly String";
   private final StubState state;

   Folios(StubState state) {
      this.state = state;
   }

   /** One ticker's position: signed shares, average cost, and when the current (or last) one opened and closed. */
   static class Position {
      final String ticker;
      double shares, avgCost;
      Date start, closed;
      String startType, endType;

      Position(String ticker) {
         this.ticker = ticker;
      }
   }

   /** A portfolio as of a day: its cash, the cash put in and its positions by ticker. */
   static class Book {
      double cash, invested;
      final Map<String, Position> positions = new LinkedHashMap<>();
   }

   /** The orders up to the end day, by date and id. */
   private static List<Order> orders(Portfolio p, Date end) {
      return p.orders.stream().filter(o -> !o.date.after(end)).sorted(Comparator.comparing((Order o) -> o.date).thenComparing(o -> o.id))
            .collect(Collectors.toList());
   }

   static Book book(Portfolio p, Date end) {
      Book b = new Book();
      for (Order o : orders(p, end)) {
         b.cash += o.cashChange();
         if (o.type.equals("CASH")) {
            b.invested += o.price;
            continue;
         }
         Position pos = b.positions.computeIfAbsent(o.ticker, Position::new);
         double s = pos.shares, n = s + o.shares;
         if (s != 0 && Math.signum(n) != Math.signum(s)) {
            pos.closed = o.date;
            pos.endType = s > 0 ? "sold" : "covered";
         }
         if (n != 0 && Math.signum(n) != Math.signum(s)) {
            pos.start = o.date;
            pos.startType = n > 0 ? "BOUGHT" : "SHORTED";
            pos.avgCost = o.price;
         } else if (Math.abs(n) > Math.abs(s)) {
            pos.avgCost = (Math.abs(s) * pos.avgCost + Math.abs(o.shares) * o.price) / Math.abs(n);
         }
         pos.shares = n;
      }
      return b;
   }

   /** The price of a position on a day, its average cost when there is no price yet. */
   private double price(Position pos, Date day) {
      double price = state.price(pos.ticker, day);
      return Double.isNaN(price) ? pos.avgCost : price;
   }

   /** The value on a day of the book as of that day. */
   private double value(Book b, Date day) {
      return b.cash + b.positions.values().stream().mapToDouble(pos -> pos.shares * price(pos, day)).sum();
   }

   /** The day of the first order, or the end day when there is none. */
   private static Date first(Portfolio p, Date end) {
      return p.orders.stream().map(o -> o.date).min(Date::compareTo).orElse(end);
   }

   private static double ratio(double gain, double base) {
      return base == 0 ? 0 : gain / base;
   }

   private Portfolio portfolio(long id) {
      Portfolio p = state.portfolios.get(id);
      if (p == null)
         throw new Fail("No portfolio " + id);
      return p;
   }

   /** The owner, or a professor of a course the owner is in, may see a portfolio. */
   private Portfolio visible(Call call, long id) {
      Portfolio p = portfolio(id);
      String user = call.user.user;
      if (!p.owner.equals(user) && state.courses.values().stream().noneMatch(c -> c.owner.equals(user) && c.students.contains(p.owner)))
         throw new Fail("You cannot see portfolio " + id);
      return p;
   }

   private Portfolio owned(Call call, long id) {
      Portfolio p = portfolio(id);
      if (!p.owner.equals(call.user.user))
         throw new Fail("You cannot trade portfolio " + id);
      return p;
   }

   // ---- Holding

   Map<String, Object> load(Call call) {
      Portfolio p = visible(call, call.id("id"));
      Date end = requireNonNullElse(date(call.params.get("end")), today());
      Date start = requireNonNullElse(date(call.params.get("start")), first(p, end));
      if (start.after(end))
         throw new Fail("The start must not be after the end");
      Book b = book(p, end);
      double value = value(b, end);
      Map<String, Object> r = record("id", p.id, "label", p.label, "type", "portfolio", "owner", p.owner,
            "start", start, "end", end, "cash", b.cash, "value", value, "return", 100 * ratio(value - b.invested, b.invested));
      List<Object[]> rows = new ArrayList<>();
      double total = 0;
      for (Position pos : b.positions.values()) {
         Date last = pos.shares != 0 ? end : pos.closed;
         double endPrice = price(pos, last), worth = pos.shares * endPrice, sign = pos.startType.equals("SHORTED") ? -1 : 1;
         total += Math.abs(worth);
         String[] ticker = state.tickers.get(pos.ticker);
         rows.add(new Object[] { pos.ticker, ticker[0], ticker[1], pos.shares, pos.start, last, pos.avgCost, endPrice, sign * (endPrice / pos.avgCost - 1),
               worth, Math.abs(worth), 0.0, pos.startType, sign > 0 ? "long" : "short", pos.shares != 0 ? "still holding" : pos.endType });
      }
      for (Object[] row : rows)
         row[11] = ratio((Double) row[10], total);
      r.put("holdings", table(HOLDING_COLUMNS, HOLDING_TYPES, rows));
      List<Object[]> orders = new ArrayList<>();
      for (Order o : orders(p, end))
         orders.add(new Object[] { o.id, p.owner, "order", o.id, false, o.type, o.ticker, state.symbol(o.ticker), o.shares,
               o.type.equals("CASH") ? 0.0 : o.price, o.cashChange(), o.date, "Simulator" });
      r.put("orders", table(ORDER_COLUMNS, ORDER_TYPES, orders));
      List<Object[]> chart = new ArrayList<>();
      for (Date day : state.priceDates.subSet(start, true, end, true))
         chart.add(new Object[] { day, value(book(p, day), day) });
      r.put("chart", table("date,value", "DateOnly Float", chart));
      return r;
   }

   /** Only the label of a portfolio is kept. */
   Map<String, Object> save(Call call) {
      Portfolio p = owned(call, (long) num(call.body.getOrDefault("id", call.params.get("id"))));
      if (call.body.get("label") != null)
         p.label = call.body.get("label").toString();
      call.params.put("id", String.valueOf(p.id));
      return load(call);
   }

   // ---- Brokerage

   Map<String, Object> updatePortfolio(Call call) {
      Portfolio p = visible(call, call.id("portfolioId"));
      List<Object[]> rows = new ArrayList<>();
      for (Position pos : book(p, today()).positions.values())
         if (pos.shares != 0)
            rows.add(new Object[] { pos.ticker, pos.shares, pos.avgCost, pos.start, "Simulator" });
      return record("id", p.id, "live", p.owner.equals(call.user.user),
            "positions", table("ticker,shares,avgCost,start,brokerage", "String Float Float DateOnly String", rows));
   }

   /** All rows are checked before any is stored. */
   Map<String, Object> addOrders(Call call) {
      Portfolio p = owned(call, call.id("portfolioId"));
      List<Order> added = new ArrayList<>();
      for (Map<String, Object> row : StubState.rows(call.body.get("orders"))) {
         String type = String.valueOf(row.get("order-type"));
         String ticker = row.get("ticker-id") == null ? "" : row.get("ticker-id").toString();
         long id = (long) num(row.getOrDefault("order-id", 0));
         Date day = requireNonNullElse(date(row.get("date")), today());
         double shares = type.equals("CASH") ? 0 : num(row.get("shares"));
         double price = type.equals("CASH") ? num(row.get("available-change")) : num(row.get("price"));
         String why = check(type, ticker, shares, price);
         if (why != null)
            throw new Fail(why);
         if (id > 0 && p.orders.stream().noneMatch(o -> o.id == id))
            throw new Fail("No order " + id + " in portfolio " + p.id);
         added.add(new Order(id, type, type.equals("CASH") ? "" : ticker, day, shares, price));
      }
      List<Long> ids = new ArrayList<>();
      for (Order o : added) {
         if (o.id > 0)
            p.orders.removeIf(old -> old.id == o.id);
         else
            o.id = state.newId();
         p.orders.add(o);
         ids.add(o.id);
      }
      return record("ids", ids);
   }

   private String check(String type, String ticker, double shares, double price) {
      switch (type) {
      case "BOUGHT":
      case "COVERED":
         if (shares <= 0)
            return "When buying or covering, must have positive shares";
         break;
      case "SOLD":
      case "SHORTED":
         if (shares >= 0)
            return "When selling or shorting, must have negative shares";
         break;
      case "CASH":
         return price < 0 ? "Can only add cash, not withdraw it" : null;
      default:
         return "Unknown order type " + type;
      }
      if (!state.tickers.containsKey(ticker))
         return "Unknown ticker " + ticker;
      return price > 0 ? null : "The price must be positive";
   }

   // ---- PortfolioWorld

   /** Per student row: the portfolio whose label holds the key, else the newest. */
   Map<String, Object> courseOverview(Call call) {
      if (!"professor".equals(call.user.role))
         throw new Fail("Only a professor can see a course overview");
      List<String> owners = new ArrayList<>();
      for (Map<String, Object> student : StubState.rows(call.body.get("student-table")))
         owners.add(String.valueOf(student.get("owner")));
      return record("course-overview", overview(owners, call.body.get("meta-class-folio-key")));
   }

   /** Per student, the portfolio whose label holds the folio key (else the last one), its value and return today. */
   Map<String, Object> overview(List<String> owners, Object key) {
      String folioKey = key == null ? "" : key.toString().toLowerCase();
      List<Object[]> rows = new ArrayList<>();
      for (String owner : owners) {
         Portfolio pick = null;
         for (Portfolio p : state.portfolios.values())
            if (p.owner.equals(owner) && (pick == null || p.label.toLowerCase().contains(folioKey) || !pick.label.toLowerCase().contains(folioKey)))
               pick = p;
         if (pick == null) {
            rows.add(new Object[] { 0L, owner, "", 0.0, 0.0 });
         } else {
            Book b = book(pick, today());
            double value = value(b, today());
            rows.add(new Object[] { pick.id, owner, pick.label, value, 100 * ratio(value - b.invested, b.invested) });
         }
      }
      return table("id,owner,label,value,return", "~ String String Float Float", rows);
   }

   /**
    * Writes an HTML page with one row per portfolio: its value at the end of the range and its return over the range
    * (gain beyond the cash put in, over the value the day before the range plus that cash). A course stands for the
    * portfolios of its students that its overview picks.
    */
   @SuppressWarnings("unchecked")
   Map<String, Object> summaryReport(Call call) {
      List<Object> folios = (List<Object>) call.body.get("folios");
      if (folios == null || folios.isEmpty())
         throw new Fail("No portfolios to report on");
      Map<String, Object> range = call.body.get("range") instanceof Map ? (Map<String, Object>) call.body.get("range") : Map.of();
      Date end = requireNonNullElse(date(range.get("end")), today());
      StringBuilder html = new StringBuilder("<html><body><h1>Portfolio Summary</h1><table border=1><tr><th>Portfolio<th>From<th>To<th>Value<th>Return</tr>\n");
      List<Portfolio> picked = new ArrayList<>();
      for (Object folio : folios) {
         Map<String, Object> ref = (Map<String, Object>) folio;
         long id = (long) num(ref.get("id"));
         if (!"course".equals(ref.get("type"))) {
            picked.add(visible(call, id));
            continue;
         }
         StubState.Course c = state.taught(call, id);
         for (Object[] row : (List<Object[]>) overview(c.students, c.folioKey).get("rows"))
            if ((Long) row[0] != 0)
               picked.add(visible(call, (Long) row[0]));
      }
      for (Portfolio p : picked) {
         Date start = requireNonNullElse(date(range.get("start")), first(p, end));
         Date before = new Date(start.getTime() - 1);
         Book atBefore = book(p, before), atEnd = book(p, end);
         double flows = atEnd.invested - atBefore.invested, first = value(atBefore, before), last = value(atEnd, end);
         html.append(String.format("<tr><td>%s<td>%s<td>%s<td>%.2f<td>%.2f%%</tr>%n", p.label.replace("<", "&lt;"), StubState.format(start),
               StubState.format(end), last, 100 * ratio(last - first - flows, first + flows)));
      }
      html.append("</table></body></html>\n");
      try {
         File file = File.createTempFile("portfolio-report-", ".html");
         Files.write(file.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
         return record("url", file.toURI().toString());
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }
}
