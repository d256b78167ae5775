// Stand-in for the point type of the JIDE charts model (the chart product is not served); only the members this project calls.
package com.jidesoft.chart.model;

/** A point of a chart model: an x and a y value. */
public class ChartPoint {
	private final double x;
	private final double y;

	public ChartPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
