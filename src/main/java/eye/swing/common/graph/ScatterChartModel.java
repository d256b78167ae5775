/*
 * Builds a scatter chart from an EyeTableModel and colours its points. populate adds one
 * ScatterPoint per table row whose x and y values both fall inside the current ranges of xAxis and
 * yAxis, so both axes must be set before it is called. It then passes the highlight name to
 * addHighlight. For the UNUSED marker, addHighlight cycles a fixed palette over the points. For
 * any other name, it splits the points into equal-count bins by that column's sorted values and
 * gives each bin one colour pair from createColors.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.chart.util.Pair;
import com.jidesoft.range.Range;
import com.jidesoft.utils.ColorUtils;

import eye.EyeConstants;
import eye.transfer.EyeTableModel;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;

public class ScatterChartModel extends DefaultChartModel {
	final HashMap<Integer, ScatterPoint> eyePoints = new HashMap<Integer, ScatterPoint>();
	final EyeTableModel model;
	/**
	 * Read only by populate, which takes their ranges when it starts, so a point added earlier
	 * stays even if the axis range changes later.
	 */
	public Axis xAxis, yAxis;

	public ScatterChartModel(String label, EyeTableModel model) {
		super(label);
		this.model = model;
	}

	public void addHighlight(String highlight) {

		// Returning on zero points also keeps the cut calculation below from indexing an empty
		// array at count - 1.
		int count = getPointCount();
		if (count == 0)
			return; // no points to color
		// Point i gets palette entry i mod 6, so with 8 points, points 0 and 6 share a colour, as
		// do points 1 and 7.
		if (highlight.equals(EyeConstants.UNUSED)) {
			String[] colors = new String[] { "FF0000", "78632A", "078C00",
					"008C7A", "001EFF", "B045A7" };
			Pair<Color, Color>[] derivedColors = createColors(colors);

			for (int i = 0; i < getPointCount(); i++) {
				ScatterPoint dp = getPoint(i);
				if (dp != null) {
					int colorIdx = i % colors.length;
					dp.color = derivedColors[colorIdx].getFirst();
					dp.darker = derivedColors[colorIdx].getSecond();
				}
			}
		} else {
			String[] colors = new String[] { "2FEB1A", "3FCC2F", "46993D",
					"4A8044", "394D37", "7A4242", "9E3A3A", "CC2929", "EB1515",
					"FF0000" };
			ArrayUtils.reverse(colors); // low values red, high values green
			Pair<Color, Color>[] derivedColors = createColors(colors);

			int col = model.getTable().findColumn(highlight);
			// the values of the points only, as rows outside the axis ranges have no point
			double[] vals = new double[count];
			for (int i = 0; i < count; i++)
				vals[i] = getPoint(i).getValueAt(col);
			Arrays.sort(vals);

			// calculate cut points
			int binSize = (int) Math.ceil((double) count / derivedColors.length);

			double[] cuts = new double[derivedColors.length];
			for (int i = 0; i < cuts.length; i++) {
				cuts[i] = vals[Math.min(count - 1, (i + 1) * binSize - 1)];
			}

			for (int i = 0; i < getPointCount(); i++) {
				ScatterPoint dp = getPoint(i);
				double v = dp.getValueAt(col);

				int colorIdx = 0;
				// Picks the first bin whose cut is at least v, so a value equal to a cut stays in
				// the lower bin. Equal values always share a colour, and the index bound keeps the
				// last bin as the catch-all.
				while (v > cuts[colorIdx] && colorIdx < cuts.length-1) {
					colorIdx++;
				}

				dp.color = derivedColors[colorIdx].getFirst();
				dp.darker = derivedColors[colorIdx].getSecond();
			}
		}

	}

	/**
	 * Each entry is decoded with a "#" prefix into a pair of the base colour and a variant derived
	 * from it with a factor of 0.3, which the points store as color and darker.
	 */
	public Pair<Color, Color>[] createColors(String[] hexColors) {
		@SuppressWarnings("unchecked")
		Pair<Color, Color>[] colors = new Pair[hexColors.length];
		for (int i = 0; i < colors.length; i++) {
			String hex = hexColors[i];
			Color color = Color.decode("#" + hex);

			ChartStyle style = new ChartStyle(color, PointShape.BOX, 3);
			style.setPointsVisible(true);
			Color darkerColor = ColorUtils.getDerivedColor(color, 0.3f);
			colors[i] = new Pair<Color, Color>(color, darkerColor);
		}
		return colors;
	}

	@Override
	public ScatterPoint getPoint(int i) {
		// The cast holds only while every point is a ScatterPoint, as populate adds.
		return (ScatterPoint) super.getPoint(i);
	}

	public void populate(int xColumn, int yColumn, int labelColumn,
			String highlight) {
		Range xRange = xAxis.getRange();
		Range yRange = yAxis.getRange();

		for (int i = 0; i < model.getRowCount(); i++) {
			double x = model.getDoubleAt(i, xColumn);
			double y = model.getDoubleAt(i, yColumn);
			String label = (String) model.getValueAt(i, labelColumn);

			// Rows outside either range get no point, so point indexes differ from row indexes;
			// dp.index keeps the source row.
			if (xRange.contains(x) && yRange.contains(y)) {
				ScatterPoint dp = new ScatterPoint(this, x, y);
				dp.index = i;
				dp.label = label;
				this.addPoint(dp);
			}
		}

		addHighlight(highlight);
	}
}
