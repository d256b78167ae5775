package eye.service.integration;

import eye.service.EyeService;
import eye.service.ServiceUtil;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * The brokerage the client trades through, one per client: get() is the current one (null when
 * there is none) and isLive() tells whether it may trade.
 */
public abstract class BrokerageService extends EyeService {
	private static final ZoneId MARKET_ZONE = ZoneId.of("America/New_York");

	/** set by the brokerage once it knows whether it may trade */
	protected boolean live;

	public BrokerageService() {
		globalService = true;
	}

	public static BrokerageService get() {
		return ServiceUtil.getServiceIfStarted(BrokerageService.class);
	}

	/** there is a current brokerage and it may trade */
	public static boolean isLive() {
		BrokerageService brokerage = get();
		return brokerage != null && brokerage.live;
	}

	/** orders are taken while the market is open: weekdays from 9:30 to 16:00 New York time */
	public boolean canBuyOrSell() {
		ZonedDateTime now = ZonedDateTime.now(MARKET_ZONE);
		LocalTime time = now.toLocalTime();
		return now.getDayOfWeek() != DayOfWeek.SATURDAY && now.getDayOfWeek() != DayOfWeek.SUNDAY
				&& !time.isBefore(LocalTime.of(9, 30)) && time.isBefore(LocalTime.of(16, 0));
	}
}
