// Stand-in for the JIDE charts axis (the chart product is not served); only the members this project calls.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

/** A chart axis over a range of values. */
public class Axis {
	private final Range<?> range;

	public Axis(Range<?> range) {
		this.range = range;
	}

	public Range<?> getRange() {
		return range;
	}
}
