package eye.page.folio;

import eye.swing.folio.OrderTableView;
import eye.util.UserException;
import eye.vodel.common.TableVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.service.RenderingService;

/**
 * The portfolio's orders (the record's "orders" table). Its "Edit Order" row button fills
 * editOrder from the picked row and opens the view's order editor.
 */
public class OrderTableVodel extends TableVodel {

   public final UpdateOrderVodel editOrder;

   public OrderTableVodel() {
      super("orders");
      setLabel("Orders");
      editOrder = add(new UpdateOrderVodel());
      rowButtons.add(new ButtonVodel("Edit Order", event -> {
         PortfolioPage page = (PortfolioPage) getPage();
         if (page.professor || page.getBrokerageIfSame() == null) {
            throw new UserException("Only the owner can edit the orders of a portfolio", true);
         }
         editOrder.updateFromOrderTable(this);
         OrderTableView view = (OrderTableView) getWidget();
         if (view != null) {
            RenderingService.get().runOnRenderingThread(view::editOrder, false);
         }
      }));
   }
}
