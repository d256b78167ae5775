package eye.service.stock;

/**
 * What an order did: BOUGHT and COVERED carry positive shares, SOLD and SHORTED negative ones, and
 * CASH only a buying-power change.
 */
public enum OrderType {
   BOUGHT, SOLD, SHORTED, COVERED, CASH;

   public static boolean isTicker(StockOrder order) {
      return order.getOrderType() != CASH;
   }
}
