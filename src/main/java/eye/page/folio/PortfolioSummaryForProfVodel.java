package eye.page.folio;

import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.StringVodel;

/**
 * Summary of a student's portfolio for a professor: whose it is and the evaluated range, besides
 * value, cash and return.
 */
public class PortfolioSummaryForProfVodel extends PortfolioSummaryVodel {

   public PortfolioSummaryForProfVodel() {
      add(new StringVodel("owner")).setLabel("Student");
      add(new DateBoxVodel("start", "From"));
      add(new DateBoxVodel("end", "To"));
   }
}
