package eye.page.folio;

import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.TimeChartDatum;
import eye.service.integration.SimBrokerageService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.vodel.page.Env;

import java.util.Map;

/**
 * Loads a portfolio page from "Holding/load": the requested portfolio (and, for a professor, the
 * requested range) and its chart from the record; outside professor mode the simulator is bound
 * to the portfolio and its positions and trading state are reloaded.
 */
public class PortfolioDataService extends HasAccountDataService<PortfolioPage> {

   public static PortfolioDataService get() {
      return (PortfolioDataService) Env.getDataService();
   }

   @Override
   public void doLoad(EyeRecord record) {
      super.doLoad(record);
      PortfolioPage folio = (PortfolioPage) page;
      if (!folio.backtest.chart.allowDataFetch && record.get("chart") != null) {
         new TimeChartDatum().load(folio.backtest.chart, (EyeTable) record.get("chart"));
      }
      if (!folio.professor) {
         SimBrokerageService sim = SimBrokerageService.get();
         sim.id = folio.getRecordId();
         sim.updatePortfolio();
      }
   }

   /** A professor only views a student's portfolio (its label carries the range): nothing is saved. */
   @Override
   public EyeRecord doSave(EyeRecord record) {
      return ((PortfolioPage) page).professor ? record : super.doSave(record);
   }

   @Override
   protected Map<String, String> createArgs() {
      Map<String, String> args = super.createArgs();
      PortfolioPage folio = (PortfolioPage) page;
      if (folio.requestedPort > 0) {
         args.put("id", String.valueOf(folio.requestedPort));
      }
      if (folio.professor) {
         args.put("start", DateUtil.serverFormat.format(folio.requestedStart));
         args.put("end", DateUtil.serverFormat.format(folio.requestedEnd));
      }
      return args;
   }
}
