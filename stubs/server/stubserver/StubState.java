// Stand-in for the client's server: the state it keeps in memory (seeded from data/seed.yaml), accounts and courses.
package stubserver;

import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The stand-in server's state and its account, price and course actions. Callers hold its lock.
 */
class StubState {
   final Map<String, Account> accounts = new LinkedHashMap<>();
   final Map<Long, Portfolio> portfolios = new TreeMap<>();
   final Map<Long, Course> courses = new TreeMap<>();
   final Map<Long, Homework> homeworks = new TreeMap<>();
   final Map<Long, Work> works = new TreeMap<>();
   final Map<Long, Map<String, Object>> pickFilters = new TreeMap<>();
   /** price series per ticker id, and all their dates */
   final Map<String, TreeMap<Date, Double>> prices = new TreeMap<>();
   final TreeSet<Date> priceDates = new TreeSet<>();
   /** symbol and company per ticker id, from the company metadata table */
   final Map<String, String[]> tickers = new LinkedHashMap<>();
   final List<Map<String, Object>> remoteLog = new ArrayList<>();
   /** the portfolio actions, which value the course overview */
   final Folios folios = new Folios(this);
   private long lastId;

   @SuppressWarnings("unchecked")
   StubState(File data) throws IOException {
      Map<String, Object> meta = (Map<String, Object>) StubServer.load(read(new File(data, "company_metadata.yyml.txt"))).get("tickers");
      for (List<Object> row : (List<List<Object>>) meta.get("rows"))
         tickers.put((String) row.get(0), new String[] { (String) row.get(1), (String) row.get(4) });
      Map<String, Object> seed = StubServer.load(read(new File(data, "seed.yaml")));
      for (Map<String, Object> m : (List<Map<String, Object>>) seed.get("accounts")) {
         Account a = new Account();
         a.id = seen(m.get("id"));
         a.user = (String) m.get("user");
         a.password = (String) m.get("password");
         a.role = (String) m.get("role");
         a.label = (String) m.get("label");
         a.email = (String) m.get("email");
         accounts.put(a.user, a);
      }
      for (Map<String, Object> m : (List<Map<String, Object>>) seed.get("portfolios")) {
         Portfolio p = new Portfolio();
         p.id = seen(m.get("id"));
         p.owner = (String) m.get("owner");
         p.label = (String) m.get("label");
         for (List<Object> o : (List<List<Object>>) m.get("orders"))
            p.orders.add(new Order(seen(o.get(0)), (String) o.get(5), (String) o.get(1), date(o.get(2)), num(o.get(3)), num(o.get(4))));
         portfolios.put(p.id, p);
      }
      for (Map<String, Object> m : (List<Map<String, Object>>) seed.get("courses")) {
         Course c = newCourse(seen(m.get("id")), (String) m.get("owner"), (String) m.get("label"), date(m.get("start")));
         c.end = date(m.get("end"));
         c.folioKey = (String) m.get("folioKey");
         c.outlawed = "".equals(m.get("outlawed")) ? 0 : seen(m.get("outlawed"));
         c.students.addAll((List<String>) m.get("students"));
      }
      for (Map<String, Object> m : (List<Map<String, Object>>) seed.get("homeworks")) {
         Homework h = new Homework(seen(m.get("id")), seen(m.get("course")), (String) m.get("label"), (String) m.get("description"), date(m.get("due")));
         homeworks.put(h.id(), h);
      }
      for (List<Object> w : (List<List<Object>>) seed.get("works")) {
         Work work = newWork(seen(w.get(0)), seen(w.get(1)), (String) w.get(2));
         work.status = (String) w.get(3);
         work.grade = "".equals(w.get(4)) ? Double.NaN : num(w.get(4));
      }
      for (Map<String, Object> m : (List<Map<String, Object>>) seed.get("pickFilters"))
         pickFilters.put(seen(m.get("id")), m);
      Map<String, Object> table = (Map<String, Object>) seed.get("prices");
      List<String> columns = (List<String>) table.get("columns");
      for (List<Object> row : (List<List<Object>>) table.get("rows")) {
         Date day = date(row.get(0));
         priceDates.add(day);
         for (int col = 1; col < row.size(); col++)
            prices.computeIfAbsent(columns.get(col), t -> new TreeMap<>()).put(day, num(row.get(col)));
      }
   }

   // ---- helpers shared with Folios

   static String read(File file) throws IOException {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
   }

   private long seen(Object id) {
      long value = ((Number) id).longValue();
      lastId = Math.max(lastId, value);
      return value;
   }

   long newId() {
      return ++lastId;
   }

   static double num(Object value) {
      return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
   }

   /** Takes a Date, epoch millis or yyyy-MM-dd; null or empty is no date. */
   static Date date(Object value) {
      if (value == null || value instanceof Date)
         return (Date) value;
      if (value instanceof Number)
         return new Date(((Number) value).longValue());
      if (value.toString().isEmpty())
         return null;
      try {
         return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
      } catch (ParseException e) {
         throw new Fail("Not a yyyy-MM-dd date: " + value);
      }
   }

   static String format(Date date) {
      return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
   }

   static Date today() {
      return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
   }

   static Map<String, Object> record(Object... keyValues) {
      Map<String, Object> record = new LinkedHashMap<>();
      for (int i = 0; i < keyValues.length; i += 2)
         record.put((String) keyValues[i], keyValues[i + 1]);
      return record;
   }

   /** A table as the client reads it (types, columns, rows); a type ~ leaves its column untyped. */
   static Map<String, Object> table(String columns, String types, List<Object[]> rows) {
      return record("types", Arrays.stream(types.split(" ")).map(t -> t.equals("~") ? null : t).toArray(), "columns", columns.split(","), "rows", rows);
   }

   /** The rows of a table in a request, each as a map by column name. */
   @SuppressWarnings("unchecked")
   static List<Map<String, Object>> rows(Object table) {
      if (!(table instanceof Map))
         throw new Fail("Missing table");
      List<String> columns = (List<String>) ((Map<String, Object>) table).get("columns");
      List<Map<String, Object>> result = new ArrayList<>();
      for (List<Object> row : (List<List<Object>>) ((Map<String, Object>) table).get("rows")) {
         Map<String, Object> map = new LinkedHashMap<>();
         for (int col = 0; col < columns.size(); col++)
            map.put(columns.get(col), row.get(col));
         result.add(map);
      }
      return result;
   }

   /** The price on the day or the last one before it; NaN when there is none. */
   double price(String ticker, Date day) {
      Map.Entry<Date, Double> e = prices.containsKey(ticker) ? prices.get(ticker).floorEntry(day) : null;
      return e == null ? Double.NaN : e.getValue();
   }

   String symbol(String ticker) {
      return ticker.isEmpty() ? "" : tickers.get(ticker)[0];
   }

   Course course(long id) {
      Course c = courses.get(id);
      if (c == null)
         throw new Fail("No course " + id);
      return c;
   }

   /** The course, if the user teaches it or is one of its students. */
   Course member(Call call, long id) {
      Course c = course(id);
      if (!c.has(call.user.user))
         throw new Fail("You are not in " + c.label);
      return c;
   }

   Course taught(Call call, long id) {
      Course c = course(id);
      if (!c.owner.equals(call.user.user))
         throw new Fail("Only the professor of " + c.label + " may do that");
      return c;
   }

   // ---- AccountControl and Price

   Account signIn(String user, String password) {
      Account a = user == null ? null : accounts.get(user);
      if (a == null || !a.password.equals(password))
         throw new Fail("Unknown user or wrong password");
      return a;
   }

   Map<String, Object> signIn(Call call) {
      call.user.lastLogin = new Date();
      return record("account", call.user.user, "label", call.user.label, "role", call.user.role);
   }

   Map<String, Object> remoteLog(Call call) {
      remoteLog.add(record("user", call.user.user, "clientError", call.body.get("clientError"), "errorLevel", call.body.get("errorLevel")));
      return record("ok", true);
   }

   Map<String, Object> holdings(Call call) {
      List<Object[]> portfolioRows = new ArrayList<>(), courseRows = new ArrayList<>();
      for (Portfolio p : portfolios.values())
         if (p.owner.equals(call.user.user))
            portfolioRows.add(new Object[] { p.id, p.label, "portfolio" });
      for (Course c : courses.values())
         if (c.has(call.user.user))
            courseRows.add(new Object[] { c.id, c.label, "course" });
      return record("portfolios", table("id,label,type", "~ String String", portfolioRows), "courses", table("id,label,type", "~ String String", courseRows));
   }

   Map<String, Object> realTimePrice(Call call) {
      double price = price(call.param("ticker-id"), today());
      if (Double.isNaN(price))
         throw new Fail("No price for " + call.params.getOrDefault("symbol", call.params.get("ticker-id")));
      return record("price", price);
   }

   // ---- Course, Homework and PickFilter

   Map<String, Object> loadCourse(Call call) {
      if (!call.params.containsKey("id"))
         return record("id", 0, "label", "New Course", "type", "course", "owner", call.user.user, "meta-eval-start-date", format(today()));
      return courseRecord(call, member(call, call.id("id")));
   }

   /** The course in the load form, as its professor (with the portfolios of the course overview) or a student sees it. */
   private Map<String, Object> courseRecord(Call call, Course c) {
      Map<String, Object> r = record("id", c.id, "label", c.label, "type", "course", "owner", c.owner, "meta-eval-start-date", format(c.start),
            "meta-eval-end-date", format(c.end), "meta-class-folio-key", c.folioKey, "defaultOutlawed", "");
      Map<String, Object> outlawed = pickFilters.get(c.outlawed);
      if (outlawed != null)
         r.put("defaultOutlawed", record("id", c.outlawed, "label", outlawed.get("label"), "type", "pickFilter"));
      r.put("student-table", table("id,owner,label,email,last login", "~ String String String DateOnly", members(call, c).stream()
            .map(a -> new Object[] { a.id, a.user, a.label, a.email, a.lastLogin }).collect(Collectors.toList())));
      r.put("grade-table", grades(call, c));
      List<Object[]> rows = new ArrayList<>();
      for (Homework h : homeworks.values())
         if (h.course() == c.id)
            rows.add(new Object[] { h.id(), h.label(), h.description(), c.owner.equals(call.user.user) ? h.status() : work(h, call.user.user, false).status, h.due() });
      r.put("homeworks", table("id,label,description,homework status,due", "~ String String String DateOnly", rows));
      if (c.owner.equals(call.user.user))
         r.put("portfolios", folios.overview(c.students, c.folioKey));
      return r;
   }

   /** All students for the professor, the student alone for a student. */
   private List<Account> members(Call call, Course c) {
      return c.students.stream().filter(s -> c.owner.equals(call.user.user) || s.equals(call.user.user)).map(accounts::get)
            .collect(Collectors.toList());
   }

   private Map<String, Object> grades(Call call, Course c) {
      List<Homework> hws = homeworks.values().stream().filter(h -> h.course() == c.id).collect(Collectors.toList());
      StringBuilder columns = new StringBuilder("id,owner,label,email,last login"), types = new StringBuilder("~ String String String DateOnly");
      for (Homework h : hws) {
         columns.append(",").append(h.label()).append(" grade");
         types.append(" Float");
      }
      List<Object[]> rows = new ArrayList<>();
      for (Account a : members(call, c)) {
         List<Object> row = new ArrayList<>(List.of(a.id, a.user, a.label, a.email, a.lastLogin == null ? "" : a.lastLogin));
         hws.forEach(h -> row.add(work(h, a.user, false).grade));
         rows.add(row.toArray());
      }
      return table(columns.toString(), types.toString(), rows);
   }

   /** A student's work on a homework; when there is none, a new one (stored only when create). */
   Work work(Homework h, String student, boolean create) {
      for (Work w : works.values())
         if (w.homework == h.id() && w.student.equals(student))
            return w;
      return create ? newWork(newId(), h.id(), student) : new Work();
   }

   private Work newWork(long id, long homework, String student) {
      Work w = new Work();
      w.id = id;
      w.homework = homework;
      w.student = student;
      works.put(id, w);
      return w;
   }

   private Course newCourse(long id, String owner, String label, Date start) {
      Course c = new Course();
      c.id = id;
      c.owner = owner;
      c.label = label;
      c.start = start;
      courses.put(id, c);
      return c;
   }

   Map<String, Object> saveCourse(Call call) {
      Map<String, Object> b = call.body;
      Object id = b.getOrDefault("id", call.params.get("id"));
      Course c;
      if (id == null || num(id) == 0) {
         c = newCourse(call, (String) b.getOrDefault("label", "New Course"));
      } else {
         c = taught(call, (long) num(id));
         if (b.containsKey("label"))
            c.label = (String) b.get("label");
      }
      if (b.containsKey("meta-eval-start-date"))
         c.start = date(b.get("meta-eval-start-date"));
      if (b.containsKey("meta-eval-end-date"))
         c.end = date(b.get("meta-eval-end-date"));
      if (b.containsKey("meta-class-folio-key"))
         c.folioKey = b.get("meta-class-folio-key") == null ? "" : b.get("meta-class-folio-key").toString();
      if (b.containsKey("defaultOutlawed")) {
         Object ref = b.get("defaultOutlawed") instanceof Map ? ((Map<?, ?>) b.get("defaultOutlawed")).get("id") : b.get("defaultOutlawed");
         c.outlawed = ref == null || ref.toString().isEmpty() ? 0 : (long) num(ref);
         if (c.outlawed != 0 && !pickFilters.containsKey(c.outlawed))
            throw new Fail("No pick filter " + ref);
      }
      return courseRecord(call, c);
   }

   private Course newCourse(Call call, String label) {
      if (!"professor".equals(call.user.role))
         throw new Fail("Only a professor can create a course");
      return newCourse(newId(), call.user.user, label, today());
   }

   Map<String, Object> createCourse(Call call) {
      return courseRecord(call, newCourse(call, call.param("name")));
   }

   Map<String, Object> getHomeworks(Call call) {
      return record("grade-table", grades(call, member(call, call.id("courseId"))));
   }

   Map<String, Object> homeworksForImport(Call call) {
      List<Object[]> rows = new ArrayList<>();
      for (Homework h : homeworks.values())
         if (course(h.course()).owner.equals(call.user.user))
            rows.add(new Object[] { h.id(), h.label(), h.description(), course(h.course()).label });
      return record("listings", table("id,label,description,course", "~ String String String", rows));
   }

   Map<String, Object> importHomework(Call call) {
      Course c = taught(call, call.id("courseId"));
      Homework from = homeworks.get(call.id("homeworkId"));
      if (from == null || !course(from.course()).owner.equals(call.user.user))
         throw new Fail("No homework " + call.param("homeworkId") + " among your courses");
      Homework h = new Homework(newId(), c.id, from.label(), from.description(), from.due());
      homeworks.put(h.id(), h);
      return record("id", h.id(), "label", h.label());
   }

   Map<String, Object> removeMember(Call call) {
      Course c = taught(call, call.id("courseId"));
      String student = call.param("studentAccount");
      if (!c.students.remove(student))
         throw new Fail(student + " is not in " + c.label);
      works.values().removeIf(w -> w.student.equals(student) && homeworks.get(w.homework).course() == c.id);
      return record("removed", student);
   }

   /** Drops a student's work on the homeworks of the given labels. */
   @SuppressWarnings("unchecked")
   Map<String, Object> resetHomeworks(Call call) {
      Course c = taught(call, call.id("courseId"));
      String student = call.param("studentAccount");
      List<Object> labels = (List<Object>) call.body.getOrDefault("homeworks", List.of());
      int before = works.size();
      works.values().removeIf(w -> w.student.equals(student) && homeworks.get(w.homework).course() == c.id && labels.contains(homeworks.get(w.homework).label()));
      return record("reset", before - works.size());
   }

   Map<String, Object> deleteHomework(Call call) {
      if (!"homework".equals(call.param("type")))
         throw new Fail("Cannot delete a " + call.param("type") + " here");
      Homework h = homeworks.get(call.id("id"));
      if (h == null)
         throw new Fail("No homework " + call.param("id"));
      taught(call, h.course());
      homeworks.remove(h.id());
      works.values().removeIf(w -> w.homework == h.id());
      return record("deleted", h.id());
   }

   Map<String, Object> workOnHomework(Call call) {
      Homework h = homeworks.get(call.id("homeworkId"));
      if (h == null || !course(h.course()).students.contains(call.user.user))
         throw new Fail("No homework " + call.param("homeworkId") + " in your courses");
      Work w = work(h, call.user.user, true);
      if (w.status.equals("not started"))
         w.status = "in process";
      return workRecord(w);
   }

   private Map<String, Object> workRecord(Work w) {
      Homework h = homeworks.get(w.homework);
      return record("id", w.id, "label", h.label(), "type", "homework", "homework", h.id(), "description", h.description(), "homework status", w.status);
   }

   /** id is a student's work or (for the professor, or with fakeStudent as a fresh student's work) a homework. */
   Map<String, Object> loadHomework(Call call) {
      long id = call.id("id");
      Work w = works.get(id);
      if (w != null) {
         if (!w.student.equals(call.user.user) && !course(homeworks.get(w.homework).course()).owner.equals(call.user.user))
            throw new Fail("Not your homework");
         return workRecord(w);
      }
      Homework h = homeworks.get(id);
      if (h == null)
         throw new Fail("No homework " + id);
      taught(call, h.course());
      String status = "true".equals(call.params.get("fakeStudent")) ? "not started" : h.status();
      return record("id", h.id(), "label", h.label(), "type", "homework", "description", h.description(), "homework status", status);
   }

   Map<String, Object> loadPickFilter(Call call) {
      Map<String, Object> f = pickFilters.get(call.id("id"));
      if (f == null)
         throw new Fail("No pick filter " + call.param("id"));
      return record("id", f.get("id"), "label", f.get("label"), "type", "pickFilter", "description", f.get("description"));
   }

   static class Account {
      long id;
      String user, password, role, label, email;
      Date lastLogin;
   }

   /** shares are signed; for CASH, price is the amount */
   static class Order {
      long id;
      String type, ticker;
      Date date;
      double shares, price;

      Order(long id, String type, String ticker, Date date, double shares, double price) {
         this.id = id;
         this.type = type;
         this.ticker = ticker;
         this.date = date;
         this.shares = shares;
         this.price = price;
      }

      /** the cash this order adds to the portfolio */
      double cashChange() {
         return type.equals("CASH") ? price : -shares * price;
      }
   }

   static class Portfolio {
      long id;
      String owner, label;
      final List<Order> orders = new ArrayList<>();
   }

   static class Course {
      long id;
      String owner, label, folioKey = "";
      long outlawed;
      Date start, end;
      final List<String> students = new ArrayList<>();

      /** whether the user teaches the course or is one of its students */
      boolean has(String user) {
         return owner.equals(user) || students.contains(user);
      }
   }

   record Homework(long id, long course, String label, String description, Date due) {
      /** as the professor sees it */
      String status() {
         return due == null || due.after(new Date()) ? "open" : "closed";
      }
   }

   static class Work {
      long id, homework;
      String student, status = "not started";
      double grade = Double.NaN;
   }
}
