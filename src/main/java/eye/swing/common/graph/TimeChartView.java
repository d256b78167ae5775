/*
 * Draws the vodel's time series straight onto the panel: display() only fixes size and background,
 * and each repaint reads vodel.datum afresh. All series share one value scale from their non-NaN
 * values and one time scale from the first to the last date, inside a plot box inset 70 pixels
 * left, 25 top, 15 right and 35 bottom.
 */
package eye.swing.common.graph;

import eye.client.yaml.TimeChartDatum;
import eye.swing.AbstractView;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.vodel.common.graph.TimeChartVodel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A time chart: each series of the vodel's datum as a line over its dates, with the date range
 * below and the value range beside it.
 */
public class TimeChartView extends AbstractView<TimeChartVodel> {
	/**
	 * Series cycle through these four colors, so a fifth series reuses the first.
	 */
	private static final Color[] COLORS = { new Color(0x1f5fbf), new Color(0xd0671f), new Color(0x2e9a3c),
			new Color(0x9a2e8c) };

	@Override
	public void display() {
		setPreferredSize(new Dimension(400, 250));
		setBackground(Color.white);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int left = 70, top = 25, w = getWidth() - left - 15, h = getHeight() - top - 35;
		g2.setColor(Color.black);
		if (vodel.getLabel() != null) {
			g2.drawString(vodel.getLabel(), left, 15);
		}
		TimeChartDatum datum = vodel.datum;
		if (datum == null || datum.dates.length < 2 || w <= 0 || h <= 0) {
			g2.drawString("No data", left, top + 20);
			return;
		}
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (double[] values : datum.series.values()) {
			for (double v : values) {
				if (!Double.isNaN(v)) {
					min = Math.min(min, v);
					max = Math.max(max, v);
				}
			}
		}
		// A flat range, e.g. every value 5, becomes 5 to 6, keeping the divisor max - min nonzero.
		if (max <= min) {
			max = min + 1;
		}
		// span is at least one millisecond for the same reason.
		long t0 = datum.dates[0].getTime(), span = Math.max(1, datum.dates[datum.dates.length - 1].getTime() - t0);
		g2.setColor(Color.gray);
		g2.drawRect(left, top, w, h);
		g2.drawString(NumberUtil.formatDecimal((double) Math.round(max)), 5, top + 10);
		g2.drawString(NumberUtil.formatDecimal((double) Math.round(min)), 5, top + h);
		g2.drawString(DateUtil.format(datum.dates[0]), left, top + h + 15);
		String end = DateUtil.format(datum.dates[datum.dates.length - 1]);
		g2.drawString(end, left + w - g2.getFontMetrics().stringWidth(end), top + h + 15);
		int c = 0;
		for (double[] values : datum.series.values()) {
			g2.setColor(COLORS[c++ % COLORS.length]);
			// px < 0 means no earlier point; NaN values are skipped without resetting it, so the
			// line bridges the gap.
			int px = -1, py = -1;
			for (int i = 0; i < values.length; i++) {
				if (Double.isNaN(values[i])) {
					continue;
				}
				// With w = 315, a date halfway through the span lands at left + 157; y is flipped
				// so min sits on the bottom edge.
				int x = left + (int) ((datum.dates[i].getTime() - t0) * w / span);
				int y = top + h - (int) ((values[i] - min) * h / (max - min));
				if (px >= 0) {
					g2.drawLine(px, py, x, y);
				}
				px = x;
				py = y;
			}
		}
	}
}
