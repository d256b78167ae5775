// Stand-in for the JIDE charts point shape (the chart product is not served); only the members this project calls.
package com.jidesoft.chart;

/** The shape a chart draws for a point. */
public enum PointShape {
	BOX
}
