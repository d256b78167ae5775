// Stand-in for the JIDE charts default model (the chart product is not served); only the members this project calls.
package com.jidesoft.chart.model;

import java.util.ArrayList;
import java.util.List;

/** A named, ordered list of chart points. */
public class DefaultChartModel {
	private final String name;
	private final List<ChartPoint> points = new ArrayList<ChartPoint>();

	public DefaultChartModel(String name) {
		this.name = name;
	}

	public void addPoint(ChartPoint point) {
		points.add(point);
	}

	public String getName() {
		return name;
	}

	public ChartPoint getPoint(int i) {
		return points.get(i);
	}

	public int getPointCount() {
		return points.size();
	}
}
