package eye.page.stock;

import eye.transfer.EyeType;
import eye.vodel.common.TextBoxVodel;

/**
 * Page of a pick filter (a stock screen), loaded from "PickFilter": its label and description.
 */
public class PickFilterPage extends HasAccountPage<FilterSummaryVodel> {

   public PickFilterPage() {
      setName("PickFilter");
      dataPath = "PickFilter";
   }

   @Override
   public EyeType getRecordType() {
      return EyeType.pickFilter;
   }

   @Override
   protected FilterSummaryVodel createSummary() {
      FilterSummaryVodel summary = new FilterSummaryVodel();
      summary.add(new TextBoxVodel("description"));
      return summary;
   }
}
