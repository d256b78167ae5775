package eye.page.stock;

import eye.page.folio.FolioReportVodel;
import eye.vodel.Vodel;
import eye.vodel.common.TickerMapVodel;

/**
 * An account page about a set of tickers: its backtest shows them as a map and a chart, and a
 * report can be run on its records.
 */
public abstract class HasWatchMapPage<S extends FilterSummaryVodel> extends HasAccountPage<S> {

   public BacktestVodel backtest;

   public FolioReportVodel report;

   /** The wizard guiding the user through the page, if one is open. */
   public Vodel wizard;

   /** The map of the tickers the page is about. */
   public abstract TickerMapVodel getPrimaryTickers();

   /** Whether the page shows a time before today, so that nothing on it can be traded. */
   public abstract boolean isInPast();

   /** Keeps the ticker from ever being bought by what the page runs. */
   public abstract void neverBuy(String ticker);

   @Override
   protected void createScaffold() {
      super.createScaffold();
      backtest = add(new BacktestVodel());
      report = add(new FolioReportVodel());
   }
}
