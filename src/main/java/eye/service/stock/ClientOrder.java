/*
 * Holds one client order as plain fields behind the StockOrder getters and setters, with
 * constructors for each source: a date and portfolio, a cash movement, a data row keyed by column
 * name, or a ticker id or symbol with shares and price. Ticker constructors resolve the id through
 * TickerService before storing it. The order type is kept as a string and becomes an OrderType
 * only when read.
 */
package eye.service.stock;

import eye.util.LinkedEyeMap;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

public class ClientOrder extends StockOrder {

   @Id
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seq")
   public long id;

   private String tickerId;

   @Column(columnDefinition = "VARCHAR(2000)")
   public String notes;

   /**
    * NaN marks the buying-power change, and likewise price and shares below, as not yet set; only
    * the cash constructor and the setter fill this one.
    */
   private double buyingPowerChange = Double.NaN;

   /* Name of an OrderType constant */
   public String orderType;

   private Date date = new Date();

   private String portfolio;

   private double price = Double.NaN;

   private double shares = Double.NaN;

   private boolean pending;

   public ClientOrder()
   {}

   public ClientOrder(Date date, String portfolio) {
      setDate(date);
      setPortfolio(portfolio);
   }

   public ClientOrder(double buyingPowerChange, Date date, String portfolio) {
      this(date, portfolio);
      setBuyingPowerChange(buyingPowerChange);
      orderType = "CASH";
   }

   /**
    * Each key must be present, and the casts need the row to hold a Long id, a Double price and a
    * Date; shares go through requireDouble instead. Buying-power change and pending keep their
    * defaults.
    */
   public ClientOrder(LinkedEyeMap<Object> row) {
      id = (Long) row.require("order-id");
      orderType = (String) row.require("order-type");
      tickerId = (String) row.require("ticker-id");
      shares = row.requireDouble("shares");
      price = (Double) row.require("price");
      date = (Date) row.require("date");
      portfolio = (String) row.require("portfolio");
   }

   /**
    * Uses the current date and the portfolio named "test"; the id goes through getTickerId first,
    * so a symbol is accepted as well.
    */
   public ClientOrder(String id, double shares, double price) {
      this(getTickerId(id), shares, price, new Date(), "test");
   }

   public ClientOrder(String id, double shares, double price, Date orderDate, String portfolio) {
      this(orderDate, portfolio);
      setTickerId(TickerService.get().getTickerById(id).getId());
      setShares(shares);
      setPrice(price);
   }

   /**
    * An id containing a dash is taken as a ticker id as it stands; anything else is looked up as a
    * symbol and replaced by that ticker's id.
    */
   private static String getTickerId(String id) {
      if (!id.contains("-")) {
         id = TickerService.get().getTickerBySymbol(id).getId();
      }
      return id;
   }

   @Override
   public double getBuyingPowerChange() {
      return buyingPowerChange;
   }

   @Override
   public Date getDate() {
      return date;
   }

   @Override
   public long getId() {
      return id;
   }

   @Override
   public OrderType getOrderType() {
      if (orderType == null) return null;
      // valueOf throws IllegalArgumentException when the stored name matches no OrderType
      // constant, so setOrderType has to be given an exact constant name.
      return OrderType.valueOf(orderType);
   }

   @Override
   public String getPortfolio() {
      return portfolio;
   }

   @Override
   public double getPrice() {
      return price;
   }

   @Override
   public double getShares() {
      return shares;
   }

   @Override
   public String getTickerId() {
      return tickerId;
   }

   @Override
   public boolean isPending() {
      return pending;
   }

   @Override
   public void setBuyingPowerChange(double change) {
      buyingPowerChange = change;
   }

   @Override
   public void setDate(Date value) {
      date = value;
   }

   @Override
   public void setId(long orderId) {
      id = orderId;
   }

   @Override
   public void setOrderType(String orderType) {
      this.orderType = orderType;
   }

   @Override
   public void setPending(boolean pending) {
      this.pending = pending;
   }

   @Override
   public void setPortfolio(String portfolio) {
      this.portfolio = portfolio;
   }

   @Override
   public void setPrice(double price) {
      // With assertions enabled, a zero, negative or NaN price fails here; without them any value
      // is stored.
      assert price > 0 : "Why are we setting a negetive price? " + price + " for " + this;
      this.price = price;
   }

   @Override
   public void setShares(double shares) {
      this.shares = shares;
   }

   @Override
   public void setTickerId(String id) {
      tickerId = id;
   }
}
