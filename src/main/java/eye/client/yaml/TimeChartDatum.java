package eye.client.yaml;

import eye.transfer.EyeTable;
import eye.vodel.common.graph.TimeChartVodel;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * The data of a time chart: one date per row of its table (column 0) and one series per further
 * column, named by the column.
 */
public class TimeChartDatum {
	public Date[] dates = new Date[0];
	public final LinkedHashMap<String, double[]> series = new LinkedHashMap<String, double[]>();

	/** Reads the table into this datum, makes it the chart's, and spans the chart over its dates. */
	public void load(TimeChartVodel vodel, EyeTable table) {
		int rows = table.getRowCount();
		dates = new Date[rows];
		for (int row = 0; row < rows; row++) {
			dates[row] = table.getDate(row, 0);
		}
		for (int col = 1; col < table.getColumnCount(); col++) {
			double[] values = new double[rows];
			for (int row = 0; row < rows; row++) {
				values[row] = table.getDouble(row, col);
			}
			series.put(table.getColumnNames().get(col), values);
		}
		vodel.datum = this;
		if (rows > 0) {
			vodel.start = dates[0];
			vodel.end = dates[rows - 1];
		}
	}
}
