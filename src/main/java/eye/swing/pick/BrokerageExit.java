/*
 * Closes one position in two background steps: first it fetches the ticker's real-time price and
 * asks the user to confirm, and only on yes does it build the opposite order for the position and
 * send it to the simulated brokerage. Each EyeWorker makes its service calls in doInBackground and
 * shows the question, report and onDone() in done.
 */
package eye.swing.pick;

import eye.service.ServiceEnv;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.ClientOrder;
import eye.service.stock.EyePosition;
import eye.service.stock.OrderType;
import eye.service.stock.TickerService;
import eye.swing.EyeWorker;
import eye.swing.treemap.ResultPopup;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.service.RenderingService;

import java.util.Collections;
import java.util.Date;

/**
 * Exits one position through the brokerage: asks the user to sell (or cover) all its shares at the
 * current price, adds that order, updates the portfolio, then onDone().
 */
public class BrokerageExit {
	private final ResultPopup popup;
	private final EyePosition pos;

	public BrokerageExit(ResultPopup popup, EyePosition pos) {
		this.popup = popup;
		this.pos = pos;
	}

	public void display() {
		// The popup is hidden first, so it is gone whether or not the user confirms.
		popup.hide();
		TickerService.Ticker ticker = pos.getTicker();
		new EyeWorker() {
			double price;

			@Override
			protected void doInBackground() {
				price = TickerService.get().getRealTimePrice(ticker, true);
			}

			@Override
			protected void done() {
				String what = ObjectUtil.format(pos.getQuantity()) + " shares of " + ticker.toHandle() + " at "
						+ NumberUtil.formatCash(price);
				if (RenderingService.get().ask(pos.getPositionType().emitSellButton(false) + what + "?")) {
					exit(pos.getPositionType().emitSold() + what, price);
				}
			}
		}.execute();
	}

	/**
	 * Called once the position is exited and the portfolio updated.
	 */
	protected void onDone() {
	}

	private void exit(String message, double price) {
		// Negating the position's share count gives the opposite trade, e.g. 100 shares held
		// becomes an order for -100.
		ClientOrder order = new ClientOrder(pos.getName(), -pos.getShares(), price, new Date(), "Simulator");
		order.setOrderType((pos.isLong() ? OrderType.SOLD : OrderType.COVERED).name());
		new EyeWorker() {
			@Override
			protected void doInBackground() {
				SimBrokerageService.get().addOrders(Collections.singletonList(order));
				SimBrokerageService.get().updatePortfolio();
			}

			@Override
			protected void done() {
				ServiceEnv.report(message);
				onDone();
			}
		}.execute();
	}
}
