package eye.service.stock;

import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;
import eye.util.ValidationException;

import java.util.Date;

/**
 * An order with an id, an order type and a pending flag, able to fill in its type and buying
 * power and to check itself.
 */
public abstract class StockOrder extends AbstractOrder implements PrettyPrintable {

   /**
    * A missing buying-power change of a ticker order is the cash it moves: buying 50 at 12 gives
    * -600, shorting 50 at 12 gives +600.
    */
   public void ensureBuyingPower() {
      if (Double.isNaN(getBuyingPowerChange()) && OrderType.isTicker(this)) {
         setBuyingPowerChange(-getShares() * getPrice());
      }
   }

   public abstract long getId();

   public abstract OrderType getOrderType();

   /**
    * Sets a missing type: CASH without a ticker; otherwise by the sign of shares and whether the
    * order closes the current position (SOLD a long, COVERED a short) or opens one.
    */
   public void inferType() {
      if (getOrderType() != null) return;
      OrderType type;
      if (getTickerId() == null) {
         type = OrderType.CASH;
      } else {
         EyePosition pos = PositionService.get().getAnyPosition(getTickerId());
         boolean closing = pos != null && pos.isLong() != (getShares() > 0);
         if (getShares() > 0) type = closing ? OrderType.COVERED : OrderType.BOUGHT;
         else type = closing ? OrderType.SOLD : OrderType.SHORTED;
      }
      setOrderType(type.name());
   }

   public abstract boolean isPending();

   public abstract void setBuyingPowerChange(double change);

   public abstract void setDate(Date value);

   public abstract void setId(long orderId);

   public abstract void setOrderType(String orderType);

   public abstract void setPending(boolean pending);

   public abstract void setPortfolio(String portfolio);

   public abstract void setPrice(double price);

   public abstract void setShares(double shares);

   public abstract void setTickerId(String id);

   @Override
   public void toPrettyString(String indent, StringBuilder sb) {
      sb.append(indent);
      sb.append(DateUtil.serverFormat.format(getDate()) + " " + getOrderType() + " ");
      if (OrderType.isTicker(this)) {
         sb.append(ObjectUtil.format(Math.abs(getShares())) + " " + getCompany() + " at "
               + NumberUtil.formatCash(getPrice()));
      } else {
         sb.append(NumberUtil.formatCash(getBuyingPowerChange()));
      }
   }

   /**
    * A ticker order needs a ticker, a price above 0 and shares whose sign fits its type; a cash
    * order needs its buying-power change.
    */
   public void validate() {
      if (getDate() == null) throw new ValidationException("Orders must have a date");
      OrderType type = getOrderType();
      if (type == OrderType.CASH) {
         if (Double.isNaN(getBuyingPowerChange())) throw new ValidationException("A cash order needs an amount");
         return;
      }
      if (getTickerId() == null) throw new ValidationException("Orders must have a ticker");
      if (!(getPrice() > 0)) throw new ValidationException("The order for " + getCompany() + " needs a price");
      if (Double.isNaN(getShares()) || getShares() == 0)
         throw new ValidationException("The order for " + getCompany() + " needs shares");
      boolean positive = type == OrderType.BOUGHT || type == OrderType.COVERED;
      if (type != null && positive != (getShares() > 0))
         throw new ValidationException(type + " does not fit " + ObjectUtil.format(getShares()) + " shares of "
               + getCompany());
   }
}
