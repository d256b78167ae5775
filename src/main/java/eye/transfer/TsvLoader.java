package eye.transfer;

import java.util.regex.Pattern;

/**
 * Reads tab separated text into a table: the first line names the columns. Empty cells are null,
 * true/false are Booleans, numbers are Doubles and anything else stays a string.
 */
public class TsvLoader {
   private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

   public static EyeTable load(String tsv, boolean useIndex) {
      String[] lines = tsv.split("\r?\n");
      EyeTable table = new EyeTable();
      for (String column : lines[0].split("\t", -1)) {
         table.addColumn(column.trim(), null);
      }
      for (int line = 1; line < lines.length; line++) {
         if (lines[line].trim().isEmpty()) {
            continue;
         }
         String[] cells = lines[line].split("\t", -1);
         Object[] values = new Object[cells.length];
         for (int col = 0; col < cells.length; col++) {
            values[col] = toValue(cells[col]);
         }
         table.addRowWithNulls(values);
      }
      table.useIndex = useIndex;
      table.init();
      return table;
   }

   private static Object toValue(String cell) {
      if (cell.isEmpty()) {
         return null;
      }
      if (cell.equalsIgnoreCase("true") || cell.equalsIgnoreCase("false")) {
         return Boolean.valueOf(cell);
      }
      return NUMBER.matcher(cell).matches() ? Double.valueOf(cell) : cell;
   }
}
