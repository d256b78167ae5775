package eye.page.folio;

import eye.page.stock.DateRangeVodel;
import eye.page.stock.EyeRef;
import eye.transfer.EyeTable;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.common.StringVodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a portfolio report, sent with the page's record to
 * "PortfolioWorld/createSummaryReport": the portfolios (folios), the range, benchmark symbols,
 * custom fields, options and any metadata table.
 */
public class FolioReportVodel extends Vodel {

   /** A list of references, written to records as a list of {id, label, type}. */
   private static class RefsVodel extends FieldVodel<List<EyeRef>> {

      RefsVodel(String name, String label) {
         setName(name);
         setLabel(label);
         value = new ArrayList<EyeRef>();
      }

      @Override
      public Object getRecordValue() {
         List<Object> records = new ArrayList<Object>();
         for (EyeRef ref : value) {
            records.add(ref.toRecord());
         }
         return records;
      }
   }

   public final FieldVodel<List<EyeRef>> folios = add(new RefsVodel("folios", "Portfolios"));
   public final DateRangeVodel range = add(new DateRangeVodel("range", "Range"));
   public final StringVodel benchmarks = add(new StringVodel("benchmarks"));
   public final FieldVodel<List<EyeRef>> customFields = add(new RefsVodel("customFields", "Custom Fields"));
   /** Option fields of the report, shown three to a row. */
   public final List<Vodel> folioOptions = new ArrayList<Vodel>();
   public EyeTable reportMetadata;

   public FolioReportVodel() {
      setName("folioReport");
      setLabel("Portfolio Report");
      benchmarks.setLabel("Benchmark Symbols");
      customFields.setType("RefList");
   }
}
