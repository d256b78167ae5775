package eye.page.folio;

import eye.page.stock.FilterSummaryVodel;
import eye.vodel.common.DoubleVodel;

/**
 * Summary of a portfolio: its value, cash and return, from the record's fields of those names.
 */
public class PortfolioSummaryVodel extends FilterSummaryVodel {

   public PortfolioSummaryVodel() {
      add(new DoubleVodel("value", "Value"));
      add(new DoubleVodel("cash", "Cash"));
      add(new DoubleVodel("return", "Return")).percent = true;
   }
}
