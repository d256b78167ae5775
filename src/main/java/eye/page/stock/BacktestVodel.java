package eye.page.stock;

import eye.vodel.Vodel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.common.graph.TimeChartVodel;

/**
 * The result of a run over time: map holds one row per ticker (the record's "holdings" table) and
 * chart the value over time.
 */
public class BacktestVodel extends Vodel {

   /** A time chart over range; one that may not fetch data gets it from the page's record. */
   public static class Chart extends TimeChartVodel {
      public boolean allowDataFetch = true;
      public final DateRangeVodel range = add(new DateRangeVodel("chart-range", "Range"));
   }

   public final TickerMapVodel map = add(new TickerMapVodel("holdings"));
   public final Chart chart = add(new Chart());

   public BacktestVodel() {
      setName("backtest");
      chart.setName("chart");
      chart.range.setReadOnly(true);
   }
}
