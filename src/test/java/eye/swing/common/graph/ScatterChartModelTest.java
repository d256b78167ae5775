package eye.swing.common.graph;

import static org.junit.Assert.assertEquals;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.range.NumericRange;
import com.jidesoft.utils.ColorUtils;

import eye.EyeConstants;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;

import java.awt.Color;

import org.junit.Test;

public class ScatterChartModelTest {

	/** rows r0..r9 inside both axis ranges with h = 10 - i, then two rows outside one range, h = 100 and -100 */
	private static ScatterChartModel populate(String highlight) {
		EyeTable table = new EyeTable();
		table.addColumn("label", EyeType.String);
		table.addColumn("x", EyeType.Float);
		table.addColumn("y", EyeType.Float);
		table.addColumn("h", EyeType.Float);
		for (int i = 0; i < 10; i++) {
			table.addRow("r" + i, i, i / 2.0, 10 - i);
			if (i == 3) {
				table.addRow("far right", 50, 1, 100);
				table.addRow("below", 1, -5, -100);
			}
		}
		ScatterChartModel chart = new ScatterChartModel("test", new EyeTableModel(table));
		chart.xAxis = new Axis(new NumericRange(0, 10));
		chart.yAxis = new Axis(new NumericRange(0, 10));
		chart.populate(1, 2, 0, highlight);
		return chart;
	}

	/**
	 * Only rows inside the axis ranges become points, keeping their source row; without a
	 * highlight column the six colors cycle by point, each with its darker twin.
	 */
	@Test
	public void pointsInsideTheAxisRangesColoredByCycle() {
		ScatterChartModel chart = populate(EyeConstants.UNUSED);
		assertEquals(10, chart.getPointCount());
		ScatterPoint afterSkipped = chart.getPoint(4);
		assertEquals("r4", afterSkipped.label);
		assertEquals(6, afterSkipped.index);
		assertEquals(4.0, afterSkipped.getX(), 0);
		assertEquals(6.0, afterSkipped.getValueAt(3), 0);
		assertEquals(Color.decode("#78632A"), chart.getPoint(1).color);
		assertEquals(Color.decode("#FF0000"), chart.getPoint(6).color);
		assertEquals(ColorUtils.getDerivedColor(chart.getPoint(1).color, 0.3f), chart.getPoint(1).darker);
	}

	/** A highlight column bins the points by value, low values red and high values green. */
	@Test
	public void colorsByValueBins() {
		ScatterChartModel chart = populate("h");
		String[] lowToHigh = { "FF0000", "EB1515", "CC2929", "9E3A3A", "7A4242", "394D37", "4A8044",
				"46993D", "3FCC2F", "2FEB1A" };
		// ten points, one per bin: h = 1 in the first bin, h = 10 in the tenth
		for (int i = 0; i < 10; i++) {
			int h = 10 - i;
			assertEquals("h=" + h, Color.decode("#" + lowToHigh[h - 1]), chart.getPoint(i).color);
		}
		ScatterChartModel empty = new ScatterChartModel("no points", chart.model);
		empty.xAxis = empty.yAxis = new Axis(new NumericRange(-20, -10));
		empty.populate(1, 2, 0, "h");
		assertEquals(0, empty.getPointCount());
	}
}
