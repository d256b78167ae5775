package eye.service.stock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Walks orders in date order, as positions must be updated in the order the trades happened.
 */
public class OrderService {

   /**
    * Sees each order in turn through the order field.
    */
   public static abstract class OrderVisitor<T> {
      protected final T result;
      protected StockOrder order;

      public OrderVisitor(T result) {
         this.result = result;
      }

      public abstract void visit();
   }

   /** @return the visitor's result */
   public static <T> T visitOrders(List<? extends StockOrder> orders, OrderVisitor<T> visitor) {
      List<StockOrder> sorted = new ArrayList<StockOrder>(orders);
      // stable, so orders of one date keep their given order
      sorted.sort(Comparator.comparing(StockOrder::getDate));
      for (StockOrder order : sorted) {
         visitor.order = order;
         visitor.visit();
      }
      return visitor.result;
   }
}
