package eye.service.stock;

import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Current price of a ticker, asked of the client's server through the "Price/realTime" action.
 */
public class RealTimePriceService extends EyeService {

   public static final String PRICE_ACTION = "Price/realTime";

   public RealTimePriceService() {
      globalService = true;
   }

   public static RealTimePriceService get() {
      return ServiceUtil.requireService(RealTimePriceService.class);
   }

   /** The server replies with the record "price: <number>" or an error */
   public double getRealTimePrice(TickerService.Ticker ticker) {
      Map<String, String> params = new HashMap<String, String>();
      params.put("ticker-id", ticker.getId());
      params.put("symbol", ticker.getSymbol());
      EyeRecord reply = ConnectionService.get().get(PRICE_ACTION, params);
      return ((Number) reply.require("price")).doubleValue();
   }

   @Override
   protected void init() {
   }
}
