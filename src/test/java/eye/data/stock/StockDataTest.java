/*
 * Reads the bundled symbol mapping and mprops text through StockData, parses both as tab-separated
 * tables with TsvLoader, and checks their rough size and shape and the path at the end of the
 * resource URL.
 */
package eye.data.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;

import org.junit.Test;

/** The bundled text resources that the client reads. */
public class StockDataTest {

   @Test
   public void bundledResourcesLoad() {
      String mapping = StockData.getSymbolMapping();
      // A lower bound rather than an exact size, so ordinary edits to the data keep passing while
      // an empty or missing resource fails.
      assertTrue(mapping.getBytes().length > 1000);
      EyeTable table = TsvLoader.load(mapping, false);
      assertTrue(table.getRowCount() > 4);
      assertEquals(4, table.getColumnCount());
      assertTrue(table.getValueAt(0, 0).toString().startsWith("s-"));
      EyeTable props = TsvLoader.load(StockData.getMProps(), false);
      assertTrue(props.getRowCount() > 10);
      assertTrue(StockData.getResourceUrl("mprops.tsv").endsWith("eye/data/stock/mprops.tsv"));
   }
}
