// Stand-in for the JIDE charts style (the chart product is not served); only the members this project calls.
package com.jidesoft.chart.style;

import com.jidesoft.chart.PointShape;

import java.awt.Color;

/** How a series is drawn: color, point shape and point size. */
public class ChartStyle {
	private final Color color;
	private final PointShape shape;
	private final int pointSize;
	private boolean pointsVisible;

	public ChartStyle(Color color, PointShape shape, int pointSize) {
		this.color = color;
		this.shape = shape;
		this.pointSize = pointSize;
	}

	public void setPointsVisible(boolean pointsVisible) {
		this.pointsVisible = pointsVisible;
	}
}
