package eye.vodel.common.graph;

import eye.client.yaml.TimeChartDatum;
import eye.vodel.Vodel;

import java.util.Date;

/** A chart of values over time between start and end; its series are in datum. */
public class TimeChartVodel extends Vodel {
  public String xLabel, yLabel;
  public Date start, end;
  public TimeChartDatum datum;

  public static TimeChartVodel createGraph(String name, String label, Date start, Date end) {
    TimeChartVodel vodel = new TimeChartVodel();
    vodel.setName(name);
    vodel.setLabel(label);
    vodel.start = start;
    vodel.end = end;
    return vodel;
  }

  @Override
  protected void appendPrettyValue(StringBuilder sb) {
    if (datum != null)
      sb.append(": ").append(datum.series.keySet()).append(" over ").append(datum.dates.length).append(" dates");
  }
}
