package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ConnectionService;
import eye.transfer.EyeType;
import eye.util.LinkedEyeMap;
import eye.util.NumberUtil;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * The client's first page: signs in and lists the account's portfolios and courses
 * ("AccountControl/holdings"); picking one opens its page in the same window.
 */
public class HoldingPage extends PageVodel {

   public TableVodel portfolios;
   public TableVodel courses;

   public HoldingPage() {
      setName("Holdings");
      setLabel("My Portfolios and Courses");
   }

   @Override
   protected void conf(Env env, PageVodel.Mode mode) {
      super.conf(env, mode);
      EqClientAuthService.get();
   }

   @Override
   protected void createVodel() {
      super.createVodel();
      portfolios = add(createRefTable("portfolios", "Portfolios"));
      courses = add(createRefTable("courses", "Courses"));
   }

   @Override
   protected void loadData() {
      Env.getDataService().doLoad(ConnectionService.get().get("AccountControl/holdings", null));
   }

   /** A table of records, each row (id, label, type) opening its record when picked. */
   private TableVodel createRefTable(String name, String label) {
      TableVodel table = new TableVodel(name);
      table.setLabel(label);
      table.setReadOnly(true);
      table.rowSelectedAction = () -> {
         LinkedEyeMap<Object> row = table.getValue();
         NavService.get().goForward(new EyeRef(EyeType.valueOf((String) row.require("type")),
               NumberUtil.toLong(row.require("id")), (String) row.get("label")));
      };
      return table;
   }
}
