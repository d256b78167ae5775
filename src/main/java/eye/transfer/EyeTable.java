package eye.transfer;

import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A named table: column names (with optional types) and rows of values. A table that uses an
 * index finds its rows by the id in column 0.
 */
public class EyeTable implements PrettyPrintable {
   public boolean useIndex;
   private String name;
   private final ArrayList<String> columnNames = new ArrayList<String>();
   private final ArrayList<EyeType> columnTypes = new ArrayList<EyeType>();
   private final ArrayList<Object[]> rows = new ArrayList<Object[]>();
   private HashMap<Object, Object[]> index;

   /** Empty strings are null; other strings are read as yyyy-MM-dd and numbers as epoch millis. */
   static Date toDate(Object value) {
      if (value == null || value instanceof Date) {
         return (Date) value;
      }
      if (value instanceof Number) {
         return new Date(((Number) value).longValue());
      }
      String text = value.toString();
      return text.isEmpty() ? null : DateUtil.parseServer(text);
   }

   private static Object convert(EyeType type, Object value) {
      if (type == null || value == null) {
         return value;
      }
      switch (type) {
      case DateOnly:
         return toDate(value);
      case Float:
         return value instanceof Number ? ((Number) value).doubleValue()
               : value.toString().isEmpty() ? null : Double.valueOf(value.toString());
      case String:
         return value.toString();
      default:
         return value;
      }
   }

   public void addColumn(String column, EyeType type) {
      columnNames.add(column);
      columnTypes.add(type);
   }

   /** Takes one value per column, converted to the column's type. */
   public void addRow(Object... values) {
      if (values.length != columnNames.size()) {
         throw new IllegalArgumentException(name + " has columns " + columnNames + " but got " + Arrays.toString(values));
      }
      Object[] row = new Object[values.length];
      for (int col = 0; col < row.length; col++) {
         row[col] = convert(columnTypes.get(col), values[col]);
      }
      rows.add(row);
      if (index != null) {
         index.put(row[0], row);
      }
   }

   /** Like addRow, with missing trailing values left null. */
   public void addRowWithNulls(Object... values) {
      addRow(values.length < columnNames.size() ? Arrays.copyOf(values, columnNames.size()) : values);
   }

   public List<Object[]> allRows() {
      return rows;
   }

   public boolean containsColumn(String column) {
      return columnNames.contains(column);
   }

   /** @return the column's index, or -1 when there is no such column */
   public int findColumn(String column) {
      return columnNames.indexOf(column);
   }

   public Object get(int row, int col) {
      return rows.get(row)[col];
   }

   public int getColumnCount() {
      return columnNames.size();
   }

   /** The live list: renaming an entry renames the column. */
   public ArrayList<String> getColumnNames() {
      return columnNames;
   }

   /** @return the column's type, or null when it has none */
   public EyeType getColumnType(String column) {
      return columnTypes.get(requireColumn(column));
   }

   public Date getDate(int row, int col) {
      return toDate(get(row, col));
   }

   /** Numbers and numeric strings; null and empty strings are NaN. */
   public double getDouble(int row, int col) {
      Object value = get(row, col);
      if (value instanceof Number) {
         return ((Number) value).doubleValue();
      }
      if (value == null || value.toString().isEmpty()) {
         return Double.NaN;
      }
      return Double.parseDouble(value.toString());
   }

   public double getDoubleAt(int row, String column) {
      return getDouble(row, requireColumn(column));
   }

   public String getName() {
      return name;
   }

   public Object[] getRow(int row) {
      return rows.get(row);
   }

   /** @return the row whose column 0 holds the id, or null */
   public Object[] getRowById(String id) {
      if (index == null) {
         buildIndex();
      }
      return index.get(id);
   }

   public int getRowCount() {
      return rows.size();
   }

   public Object getValueAt(int row, int col) {
      return get(row, col);
   }

   public Object getValueAt(int row, String column) {
      return get(row, requireColumn(column));
   }

   /** @return the value in the id's row, or null when no row has that id */
   public Object getValueById(String id, String column) {
      Object[] row = getRowById(id);
      return row == null ? null : row[requireColumn(column)];
   }

   /** Builds the id index of a table that uses one. */
   public void init() {
      if (useIndex) {
         buildIndex();
      }
   }

   public void setName(String name) {
      this.name = name;
   }

   public int size() {
      return rows.size();
   }

   @Override
   public void toPrettyString(String indent, StringBuilder sb) {
      sb.append(indent).append(name).append(": ").append(String.join("\t", columnNames)).append('\n');
      for (int row = 0; row < rows.size(); row++) {
         sb.append(indent).append("  ").append(toPrettyStringRow(row, false)).append('\n');
      }
   }

   /** The row's values, tab separated, or as name=value pairs when withNames. */
   public String toPrettyStringRow(int row, boolean withNames) {
      StringBuilder sb = new StringBuilder();
      Object[] values = rows.get(row);
      for (int col = 0; col < values.length; col++) {
         if (col > 0) {
            sb.append(withNames ? ", " : "\t");
         }
         if (withNames) {
            sb.append(columnNames.get(col)).append('=');
         }
         sb.append(ObjectUtil.format(values[col]));
      }
      return sb.toString();
   }

   List<EyeType> getColumnTypes() {
      return columnTypes;
   }

   private void buildIndex() {
      index = new HashMap<Object, Object[]>();
      for (Object[] row : rows) {
         index.put(row[0], row);
      }
   }

   private int requireColumn(String column) {
      int col = columnNames.indexOf(column);
      if (col < 0) {
         throw new IllegalArgumentException(name + " has no column " + column + " in " + columnNames);
      }
      return col;
   }
}
