/*
 * Edit form for an existing order. updateFromOrderTable copies one order-table row into the
 * ticker, date, price and shares fields, keeping the row's id and type. addOrder later validates
 * the edited fields against that type and appends a ClientOrder carrying the same id to the orders
 * list. updateFromOrderTable must run first, since addOrder switches on orderType and reads
 * orderId.
 */
package eye.page.folio;

import eye.page.stock.OrderVodel;
import eye.service.stock.ClientOrder;
import eye.service.stock.OrderType;
import eye.service.stock.TickerService;
import eye.util.DateUtil;
import eye.util.LinkedEyeMap;
import eye.util.NumberUtil;
import eye.vodel.common.TableVodel;

import java.util.ArrayList;
import java.util.Date;

public class UpdateOrderVodel extends OrderVodel {

   public OrderType orderType;
   public long orderId;

   private LinkedEyeMap<Object> value;

   @Override
   public String addOrder() {

      double shareCount = shares.getValue();
      TickerService.Ticker company = ticker.getTicker();
      double orderPrice = price.getValue();
      Date orderDate = date.getValue();

      // The sign of shares must match the direction: buying or covering needs a positive count,
      // selling or shorting a negative one, so selling 10 shares is entered as -10.
      switch (orderType) {
      case BOUGHT:
      case COVERED:
         if (shareCount <= 0)
            return "When buying or covering, must have positive shares";
         if (company == null)
            return "Requires Company when " + orderType;
         break;
      case SOLD:
      case SHORTED:
         if (shareCount >= 0)
            return "When selling or shorting, must have negative shares";
         if (company == null)
            return "Requires Company when " + orderType;
         break;
      // A cash order carries its amount in price with zero shares, and the amount may not be
      // negative.
      case CASH:
         if (shareCount != 0)
            return "Can only modify price. ";
         if (orderPrice < 0) {
            return "Currently, can only add cash, not withdraw it. BUUHAHAHAHA";
         }
         break;
      default:
         break;
      }
      assert isLive();

      ClientOrder o;
      if (orderType == OrderType.CASH) {
         // Cash orders have no company, so the amount-only constructor is used.
         o = new ClientOrder(orderPrice, orderDate, "Simulator");
      } else {
         if (company == null) {
            return "Requires Company";
         }
         o = new ClientOrder(company.getId(), shareCount, orderPrice, orderDate, "Simulator");
      }
      o.setOrderType(orderType.name());
      // Reusing the loaded id ties the new ClientOrder to the row it was loaded from.
      o.setId(orderId);

      if (orders == null) {
         orders = new ArrayList<ClientOrder>();
      }
      orders.add(o);
      // null means success; any other return value is the validation message.
      return null;
   }

   public void updateFromOrderTable(TableVodel origTable) {
      this.value = origTable.getValue();
      orderId = NumberUtil.toLong(getValue("order-id"));

      double shareCount = getDouble("shares");
      double orderPrice = getDouble("price");
      Date orderDate = DateUtil.toDate(getValue("date"));
      String tickerId = (String) getValue("ticker-id");

      ticker.setValue(tickerId, false);
      date.setValue(orderDate, false);
      price.setValue(orderPrice, false);
      shares.setValue(shareCount, true);
      orderType = OrderType.valueOf((String) getValue("order-type"));

      // For cash rows, the price field holds the available-change column instead of the price
      // column.
      if (orderType == OrderType.CASH) {
         price.setValue(NumberUtil.toDouble(getValue("available-change")),
               false);
      }
   }

   private Double getDouble(String s) {
      return NumberUtil.toDouble(getValue(s));
   }

   /**
    * Uses require on the row map, so every requested column name must be present in the row.
    */
   private Object getValue(String c) {
      return value.require(c);
   }
}
