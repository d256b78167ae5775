package eye.swing.table;

import eye.util.DateUtil;

import java.util.Date;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a cell of an eye table: dates in the display format, numbers right aligned with at most
 * two decimals (NaN as empty), anything else as its text.
 */
public class EyeCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Called when the user clicks the cell; true consumes the click.
	 */
	public boolean onAction(int row, int col) {
		return false;
	}

	@Override
	protected void setValue(Object value) {
		setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEFT);
		if (value instanceof Date) {
			value = DateUtil.displayFormat.format((Date) value);
		} else if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			value = Double.isNaN(d) ? "" : String.format("%,.2f", d);
		}
		super.setValue(value);
	}
}
