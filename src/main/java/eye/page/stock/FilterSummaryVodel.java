package eye.page.stock;

import eye.vodel.Vodel;

/**
 * The summary at the top of a filter or portfolio page: read-only fields that the page's record
 * fills by name.
 */
public class FilterSummaryVodel extends Vodel {

   public FilterSummaryVodel() {
      setName("summary");
      setReadOnly(true);
   }
}
