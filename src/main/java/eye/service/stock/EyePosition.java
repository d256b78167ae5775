/*
 * Describes one holding of a ticker in a brokerage: signed shares (positive for long, negative for
 * short), average cost, start and optional end with its exit price, plus a current price kept only
 * in memory. Gains and values are worked out from the current price and the sign of shares. Ticker
 * details are fetched from TickerService by the stored id. The nested Type supplies the wording
 * for long and short positions in labels and buttons.
 */
package eye.service.stock;

import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.Namable;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;
import eye.util.ValidationException;

import java.util.Date;

import javax.persistence.Entity;

@Entity
public class EyePosition implements Namable, PrettyPrintable {

   /**
    * Each emit method returns display text for the constant, with an "Estimated" wording where a
    * pending flag is taken.
    */
   public static enum Type {
      Long, Short;

      public String emitBought(boolean pending) {
         switch (this) {
            case Long:
               return pending ? "Estimated Buy of " : "Bought ";
            case Short:
               return pending ? "Estimated Short of " : "Shorted ";
            default:
               throw ExceptionUtil.throwUnsupported(this);
         }
      }

      public String emitBuyButton() {
         switch (this) {
            case Long:
               return "Buy ";
            case Short:
               return "Short ";
            default:
               throw ExceptionUtil.throwUnsupported(this);
         }
      }

      public String emitHeld() {
         switch (this) {
            case Long:
               return "held";
            case Short:
               return "shorted";
            default:
               throw ExceptionUtil.throwUnsupported(this);
         }
      }

      public String emitSellButton(boolean pending) {
         if (pending) {
            switch (this) {
               case Long:
                  return "Estimated Sell for ";
               case Short:
                  return "Estimated Cover for ";
               default:
                  throw ExceptionUtil.throwUnsupported(this);
            }
         }
         switch (this) {
            case Long:
               return "Sell ";
            case Short:
               return "Cover ";
            default:
               throw ExceptionUtil.throwUnsupported(this);
         }
      }

      public String emitSold() {
         switch (this) {
            case Long:
               return "Sold ";
            case Short:
               return "Covered ";
            default:
               throw ExceptionUtil.throwUnsupported(this);
         }
      }
   }

   /** Resolved by TickerService into a ticker */
   private String tickerId;

   /** Cost */
   public double avgCost;

   private String brokerage;

   /**
    * Transient, so neither persisted nor serialized; it starts at -1 until setCurPrice is called.
    */
   private transient double curPrice = -1;

   /**
    * If end date is set, means we flatted out our position
    */
   public Date end;

   public double endPrice;

   public Date start;

   public transient boolean removed;

   private double shares;

   @Override
   public final boolean equals(Object obj) {
      // Any other type makes the cast throw ClassCastException, and null makes the field access
      // throw NullPointerException. Equality covers ticker, shares, start, end and brokerage, but
      // not average cost or prices.
      EyePosition other = (EyePosition) obj;
      return ObjectUtil.equals(tickerId, other.tickerId) && ObjectUtil.equals(shares, other.shares)
            && ObjectUtil.equals(start, other.start) && ObjectUtil.equals(end, other.end)
            && ObjectUtil.equals(brokerage, other.brokerage);
   }

   public double getAbsValue() {
      return Math.abs(getValue());
   }

   public String getBrokerage() {
      return brokerage;
   }

   public double getCurPrice() {
      return curPrice;
   }

   public String getHtmlLabel() {
      return getTicker().getHtmlLabel() + ":" + avgCost + " current:" + getCurPrice() + " shares:" + getShares();
   }

   @Override
   public String getLabel() {
      TickerService.Ticker ticker = getTicker();
      if (ticker == null) return "unknown(" + tickerId + ")";
      return ticker.getCompany() + "(" + ticker.getSymbol() + ")";
   }

   @Override
   public String getName() {
      return tickerId;
   }

   /**
    * Returns the percent gain against average cost, 0 on the start day. Long: cost 50 and current
    * 60 give (60 / 50 - 1) * 100 = 20. Short: cost 50 and current 40 give (50 - 40) / 50 * 100 =
    * 20.
    */
   public double getNetGain() {
      if (isToday()) return 0;

      double pct = getCurPrice() / avgCost;
      if (getShares() < 0) {
         pct = (avgCost - getCurPrice()) / avgCost;
      } else {
         pct = pct - 1;
      }
      return pct * 100;
   }

   /**
    * Zero shares count as Short, since only positive shares are long.
    */
   public Type getPositionType() {
      return isLong() ? Type.Long : Type.Short;
   }

   public double getQuantity() {
      return Math.abs(getShares());
   }

   public double getShares() {
      return shares;
   }

   public TickerService.Ticker getTicker() {
      String v = getName();
      assert v != null;
      return TickerService.get().getTickerById(v);
   }

   public double getValue() {
      return getShares() * getCurPrice();
   }

   @Override
   public final int hashCode() {
      // Equal positions share ticker and shares, so they hash alike. The share count is truncated,
      // so 10.7 adds 10. A null tickerId throws here.
      return tickerId.hashCode() + (int) shares;
   }

   public boolean isLong() {
      return shares > 0;
   }

   /**
    * True while the start date is not more than 30 days old, as DateUtil judges it.
    */
   public boolean isNew() {
      return !DateUtil.isDaysOlder(this.start, 30);
   }

   public boolean isShort() {
      return shares < 0;
   }

   public boolean isToday() {
      return DateUtil.isToday(this.start);
   }

   public boolean isVirtual() {
      // A brokerage without a dash counts as virtual; the rule lives in PositionService.isVirtual.
      return PositionService.isVirtual(brokerage);
   }

   public void setBrokerage(String brokerage) {
      if (brokerage == null) {
         throw new IllegalStateException("positions cannot have null brokerages!");
      }

      // Null is refused outright, and interning lets equal brokerage names share one string
      // instance.
      this.brokerage = brokerage.intern();
   }

   public boolean setCurPrice(double price) {
      // Returns whether the price changed, judged by NumberUtil.equal rather than ==, so callers
      // can tell when a refresh made a difference.
      boolean changed = !NumberUtil.equal(price, curPrice);
      curPrice = price;
      return changed;
   }

   public void setShares(double value) {
      // Zero is refused only when assertions are on; a zero count would make the position neither
      // long nor short.
      assert value != 0 : "shares should not be 0";
      this.shares = value;
   }

   public void setTicker(String value) {
      tickerId = value;
   }

   @Override
   public void toPrettyString(final String spaces, final StringBuilder sb) {
      sb.append(spaces);
      sb.append(getTicker().getSymbol() + ":" + avgCost + " current:" + getCurPrice() + " pos:" + getShares());
   }

   @Override
   public String toString() {
      return "Position " + getLabel() + ":" + getShares();
   }

   /**
    * Same product as getValue, but it reads the field directly.
    */
   public double total() {
      return getShares() * curPrice;
   }

   public void validate() {
      // Only the start date is checked; addPosition calls this after storing the position.
      if (start == null) throw new ValidationException("All positions must have a start date!");
   }
}
