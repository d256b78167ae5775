/*
 * Round-trips EyeRecord and EyeTable through the YAML text of ConnectionService.dumpYaml and
 * loadYaml, and reads the indexed table form with ConnectionService.loadTable. The first test
 * builds a record holding an id, a typed table, a nested record and a null entry. It checks key
 * order and value types, and that dumping the loaded record reproduces the text. The second reads
 * dates and numbers kept as text in untyped columns, and checks lookups of missing ids and
 * columns.
 */
package eye.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eye.service.ConnectionService;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class EyeRecordTest {

   /** A record with a typed table and a nested record goes out as YAML and comes back. */
   @Test
   public void recordRoundTripsThroughYaml() throws Exception {
      EyeTable positions = new EyeTable();
      positions.addColumn("TickerId", EyeType.String);
      positions.addColumn("shares", EyeType.Float);
      positions.addColumn("start", EyeType.DateOnly);
      positions.setName("positions");
      Date start = EyeTable.toDate("2020-02-03");
      // The int 10 goes into a Float column and is written as 10.0.
      positions.addRow("s-A-7E", 10, start);
      EyeRecord inner = new EyeRecord();
      inner.set("when", start);
      inner.set("tags", Arrays.asList("a", 2));
      EyeRecord record = new EyeRecord();
      record.set("id", 42);
      record.add(positions);
      record.set("inner", inner);
      // A null value still keeps its key; the loaded record lists empty among its keys.
      record.set("empty", null);

      String yaml = ConnectionService.dumpYaml(record);
      assertTrue(yaml, yaml.contains("- [s-A-7E, 10.0, '2020-02-03']"));
      assertTrue(yaml, yaml.contains("when: '2020-02-03'"));
      EyeRecord back = ConnectionService.loadYaml(yaml);
      // Keys come back in insertion order, and the table is stored under its own name.
      assertEquals(Arrays.asList("id", "positions", "inner", "empty"), Arrays.asList(back.keySet().toArray()));
      assertEquals(42, back.getId());
      EyeTable table = (EyeTable) back.get("positions");
      // The DateOnly column gives back a Date, while the nested record's when comes back as the
      // text 2020-02-03.
      assertEquals(start, table.getValueAt(0, "start"));
      assertEquals(10.0, table.getValueAt(0, "shares"));
      assertEquals(EyeType.DateOnly, table.getColumnType("start"));
      EyeRecord innerBack = (EyeRecord) back.get("inner");
      assertEquals("2020-02-03", innerBack.get("when"));
      assertEquals(Arrays.asList("a", 2), innerBack.get("tags"));
      // Dumping the loaded record gives the very same text, so a second round trip changes
      // nothing.
      assertEquals(yaml, back.toYaml());
   }

   /** The download-table form: indexed rows, plain dates kept as text, empty cells. */
   @Test
   public void loadsIndexedTable() {
      // index: true enables lookups by id; the columns carry no types.
      EyeTable tickers = ConnectionService.loadTable("tickers:\n  index: true\n"
            + "  columns: [id, symbol, begin, end, volume]\n  rows:\n"
            + "  - [s-A-7E, A, 1999-11-18, '', '12.5']\n  - [s-B-1, B, 2001-01-02, 2003-04-05, '']\n");
      assertEquals("tickers", tickers.getName());
      assertTrue(tickers.useIndex);
      assertEquals("1999-11-18", tickers.getRowById("s-A-7E")[2]);
      assertEquals(EyeTable.toDate("2003-04-05"), tickers.getDate(1, 3));
      // An empty cell gives null from getDate and NaN from getDoubleAt, while the text '12.5'
      // reads as 12.5.
      assertNull(tickers.getDate(0, 3));
      assertEquals(12.5, tickers.getDouble(0, 4), 0);
      assertTrue(Double.isNaN(tickers.getDoubleAt(1, "volume")));
      tickers.addRowWithNulls("B1", "B1");
      assertNull(tickers.getValueById("B1", "end"));
      assertNull(tickers.getRowById("nope"));
      assertEquals(-1, tickers.findColumn("nope"));
      try {
         // A record with two top-level entries is not a single result.
         EyeRecord.load("a: 1\nb: 2\n").singleResult();
         throw new AssertionError("two entries are not a single result");
      } catch (IllegalStateException expected) {
      }
   }
}
