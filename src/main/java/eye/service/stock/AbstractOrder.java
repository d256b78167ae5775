package eye.service.stock;

import java.util.Date;

/**
 * An order on one ticker (or a cash change) in a portfolio; shares are signed, positive buys and
 * negative sells.
 */
public abstract class AbstractOrder {

   public abstract double getBuyingPowerChange();

   /** The ticker's company name, or the ticker id when the ticker is unknown */
   public String getCompany() {
      TickerService.Ticker ticker = getTicker();
      return ticker == null ? getTickerId() : ticker.getCompany();
   }

   public abstract Date getDate();

   public abstract String getPortfolio();

   /**
    * The side the order adds to: Long for positive shares, Short for negative.
    */
   public EyePosition.Type getPositionType() {
      return getShares() > 0 ? EyePosition.Type.Long : EyePosition.Type.Short;
   }

   public abstract double getPrice();

   public abstract double getShares();

   public TickerService.Ticker getTicker() {
      return TickerService.get().getTickerById(getTickerId());
   }

   public abstract String getTickerId();
}
