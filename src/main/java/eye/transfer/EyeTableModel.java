package eye.transfer;

import eye.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over an EyeTable. Text in a column with a displayed-chars limit is cut to it where
 * the table is shown (getValueAt by column index); the other getters give the values as stored.
 */
public class EyeTableModel extends AbstractTableModel {
   private EyeTable table;
   private final Map<String, Integer> displayedChars = new HashMap<String, Integer>();

   public EyeTableModel(EyeTable table) {
      this.table = table;
   }

   @Override
   public int getColumnCount() {
      return table.getColumnCount();
   }

   @Override
   public String getColumnName(int col) {
      return table.getColumnNames().get(col);
   }

   public EyeType getColumnType(String column) {
      return table.getColumnType(column);
   }

   public double getDoubleAt(int row, int col) {
      return table.getDouble(row, col);
   }

   @Override
   public int getRowCount() {
      return table.getRowCount();
   }

   public EyeTable getTable() {
      return table;
   }

   @Override
   public Object getValueAt(int row, int col) {
      Object value = table.getValueAt(row, col);
      Integer max = displayedChars.get(getColumnName(col));
      return max != null && value instanceof String ? StringUtil.cutOff((String) value, max) : value;
   }

   public Object getValueAt(int row, String column) {
      return table.getValueAt(row, column);
   }

   /** Shows at most chars characters of the column's text. */
   public void setDisplayedChars(String column, int chars) {
      displayedChars.put(column, chars);
   }

   public void setTable(EyeTable table) {
      this.table = table;
      fireTableStructureChanged();
   }
}
