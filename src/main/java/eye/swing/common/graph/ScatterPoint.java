package eye.swing.common.graph;

import com.jidesoft.chart.model.ChartPoint;

import java.awt.Color;

/**
 * A point of a scatter chart that remembers its source row (index), its label and its colors.
 */
public class ScatterPoint extends ChartPoint {
	final ScatterChartModel chart;
	public int index;
	public String label;
	public Color color, darker;

	public ScatterPoint(ScatterChartModel chart, double x, double y) {
		super(x, y);
		this.chart = chart;
	}

	/**
	 * The number in the given column of the point's source row.
	 */
	public double getValueAt(int col) {
		return chart.model.getDoubleAt(index, col);
	}
}
