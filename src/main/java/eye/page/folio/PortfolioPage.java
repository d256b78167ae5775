/*
 * Page showing one portfolio record: a holdings table (data path Holding), a backtest chart and
 * map retyped for portfolios, and an order table. conf installs a PortfolioDataService into the
 * Env. loadData then either hands that service the record's already fetched data or asks the
 * service to load on its own. The professor flag picks the summary panel and, once loaded,
 * prefixes the label with the requested date range. newInstance copies that flag, the requested
 * port and the dates, so a copy asks for the same view.
 */
package eye.page.folio;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.FilterSummaryVodel;
import eye.page.stock.HasWatchMapPage;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

public class PortfolioPage extends HasWatchMapPage<FilterSummaryVodel> {

   /**
    * Selects the professor summary and the date-prefixed label; when set, requestedStart and
    * requestedEnd must be non-null by onLoadRecord.
    */
   public boolean professor;

   public long requestedPort;

   public Date requestedStart;

   public Date requestedEnd;

   public OrderTableVodel orders;

   @Override
   public void doFirstUpdate(Future toWaitOn) {
      // intentionally does nothing
   }

   /**
    * Returns the active brokerage only when it is a simulator whose id equals this page's record
    * id; any other brokerage, or a simulator for another record, gives null.
    */
   public SimBrokerageService getBrokerageIfSame() {
      BrokerageService brokerage = BrokerageService.get();
      if (brokerage instanceof SimBrokerageService) {
         SimBrokerageService simBroker = (SimBrokerageService) brokerage;
         if (simBroker.id == getRecordId()) {
            return simBroker;
         }
      }
      return null;
   }

   @Override
   public List<String> getHiddenColumns() {
      List<String> result = super.getHiddenColumns();
      result.add("RawWeight");
      result.add("Weight");
      result.add("Start Trade Type");
      result.add("Start Type");
      return result;
   }

   @Override
   public TickerMapVodel getPrimaryTickers() {
      return backtest.map;
   }

   @Override
   public EyeType getRecordType() {
      return EyeType.portfolio;
   }

   @Override
   public boolean isInPast() {
      // A portfolio page always reports the present, never a past date.
      return false;
   }

   @Override
   public void neverBuy(String ticker) {
   }

   @Override
   public PageVodel newInstance() {
      PortfolioPage result = (PortfolioPage) super.newInstance();
      result.professor = professor;
      result.requestedPort = requestedPort;
      result.requestedEnd = requestedEnd;
      result.requestedStart = requestedStart;
      return result;
   }

   @Override
   public void onLoadRecord() {
      // Freshly loaded data matches the record, so the page is marked neither dirty nor out of
      // date.
      setDirty(false);
      setOutOfDate(false);

      assert getRecordId() > 0;
      pageWatch.report("Loading done", false);

      if (professor) {
         assert requestedStart != null;
         assert requestedEnd != null;
         setLabel(DateUtil.format(requestedStart, requestedEnd) + " "
               + getLabel());
      }

      assert EqClientAuthService.get().isReady();

      assert EqClientAuthService.get().myAccount != null : EqClientAuthService
            .get().hashCode()
            + " Auth service instance to load";
   }

   public PortfolioPage() {
      super();
      dataPath = "Holding";
   }

   /**
    * Sets the label, then dataPath; the superclass no-arg constructor still runs first implicitly.
    */
   public PortfolioPage(String s) {
      setLabel(s);
      dataPath = "Holding";
   }

   @Override
   protected void conf(Env env, PageVodel.Mode mode) {
      super.conf(env, mode);
      env.setDataService(new PortfolioDataService());
   }

   @Override
   protected void createScaffold() {
      super.createScaffold();
      // Chart data comes from the portfolio service, so fetching is switched off. The range is
      // fixed from 1 Jan 1990 to today.
      backtest.chart.setType("PortfolioChart");
      backtest.map.setType("PortfolioMap");
      backtest.chart.allowDataFetch = false;
      backtest.chart.range.setValue(new Date("1/1/1990"), DateUtil
            .getPureDate());

      orders = add(new OrderTableVodel());
   }

   @Override
   protected FilterSummaryVodel createSummary() {
      if (professor) {
         return new PortfolioSummaryForProfVodel();
      } else {
         return new PortfolioSummaryVodel();
      }
   }

   @Override
   protected void loadData() {
      wizard = null;
      // Data already attached to the page goes straight to the Env's data service; without it, the
      // portfolio service loads by itself.
      if (recordData != null) {
         Env.getDataService().doLoad(recordData);
      } else {
         PortfolioDataService.get().load();
      }
   }
}
