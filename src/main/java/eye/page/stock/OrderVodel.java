package eye.page.stock;

import eye.service.stock.ClientOrder;
import eye.service.stock.TickerService;
import eye.util.DateUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.vodel.Vodel;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DoubleVodel;
import eye.vodel.common.StringVodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Enters an order for the simulator: ticker, shares (negative to sell or short), price and date.
 * addOrder checks it and queues it on orders. The fields have no names, so page records leave
 * them out.
 */
public class OrderVodel extends Vodel {

   /** A ticker id; the user types a symbol or an id. */
   public static class TickerVodel extends StringVodel {

      public TickerVodel() {
         super(null);
         setLabel("Company");
      }

      @Override
      public String formatValue() {
         TickerService.Ticker ticker = getTicker();
         return ticker == null ? "" : ticker.getSymbol();
      }

      /** The ticker, or null when none is set. */
      public TickerService.Ticker getTicker() {
         if (StringUtil.isEmpty(value)) {
            return null;
         }
         return TickerService.get().getTickerById(value);
      }

      @Override
      public String parse(String text) {
         if (StringUtil.isEmpty(text)) {
            return null;
         }
         TickerService.Ticker ticker = text.startsWith("s-") ? TickerService.get().getTickerById(text)
               : TickerService.get().getTickerBySymbol(text.trim().toUpperCase());
         if (ticker == null) {
            throw new UserException("No company has the symbol " + text, true);
         }
         return ticker.getId();
      }
   }

   public final TickerVodel ticker = add(new TickerVodel());
   public final DoubleVodel shares = add(new DoubleVodel());
   public final DoubleVodel price = add(new DoubleVodel());
   public final DateBoxVodel date = add(new DateBoxVodel(null, "Date"));
   public List<ClientOrder> orders;

   public OrderVodel() {
      setName("order");
      shares.setLabel("Shares");
      price.setLabel("Price");
      date.setValue(DateUtil.getPureDate(), false);
   }

   /**
    * Queues a new order, its type left to be inferred from the shares and the position. Returns
    * an error message, or null when the order was queued.
    */
   public String addOrder() {
      TickerService.Ticker company = ticker.getTicker();
      if (company == null) {
         return "Requires Company";
      }
      Double shareCount = shares.getValue();
      if (shareCount == null || shareCount == 0) {
         return "Requires shares: positive to buy or cover, negative to sell or short";
      }
      Double orderPrice = price.getValue();
      if (orderPrice == null || orderPrice <= 0) {
         return "Requires a price above 0";
      }
      Date orderDate = date.getValue() == null ? DateUtil.getPureDate() : date.getValue();
      if (orders == null) {
         orders = new ArrayList<ClientOrder>();
      }
      orders.add(new ClientOrder(company.getId(), shareCount, orderPrice, orderDate, "Simulator"));
      return null;
   }
}
