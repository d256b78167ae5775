/*
 * Checks that MockTimeChart.createTimeChart builds a labelled time chart from bundled data. The
 * chart should have two series in insertion order and 24 dates, with one spot-checked value, and
 * its start and end should match the first and last data dates.
 */
package eye.data.mock;

import static org.junit.Assert.*;

import eye.util.DateUtil;
import eye.vodel.common.graph.TimeChartVodel;

import java.util.Arrays;

import org.junit.Test;

public class MockTimeChartTest {

  @Test
  public void createsTheChartFromTheBundledData() {
    TimeChartVodel chart = MockTimeChart.createTimeChart();
    assertEquals("Mock Time Chart", chart.getLabel());
    // Comparing the key list as a List also checks order, so the series map must keep insertion
    // order for this to pass.
    assertEquals(Arrays.asList("My Portfolio", "S&P 500"), chart.datum.series.keySet().stream().toList());
    assertEquals(24, chart.datum.dates.length);
    assertEquals(24, chart.datum.series.get("S&P 500").length);
    assertEquals(100.4, chart.datum.series.get("My Portfolio")[1], 1e-9);
    // the chart spans the data's dates
    assertEquals("2020-01-06", DateUtil.serverFormat.format(chart.start));
    assertEquals("2020-06-15", DateUtil.serverFormat.format(chart.end));
  }
}
