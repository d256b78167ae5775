/*
 * Treemap popup for portfolio positions. It adds one sell button only for a position still held
 * while the brokerage is live, and never on a professor's page. Pressing the button opens a
 * BrokerageExit for that position, and when it finishes the portfolio view is asked to update
 * lazily.
 */
package eye.swing.folio;

import eye.page.folio.PortfolioPage;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.EyePosition;
import eye.swing.EyeButton;
import eye.swing.pick.BrokerageExit;
import eye.swing.treemap.BackMapPopup;
import eye.swing.widget.MigPanel;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

import net.miginfocom.layout.CC;

public class PortfolioMapPopup extends BackMapPopup {

	public PortfolioMapPopup(PortfolioMapView portfolioMapView) {
		super(portfolioMapView);
	}

	
	@Override
	public boolean run() {
		return false;
	}

	@Override
	protected void addButtons(MigPanel holder) {

		if ((isHolding()) &&
				((BrokerageService.isLive()))) {

			PortfolioPage page = (PortfolioPage)Env.getPage();
			if (page.professor) {
				return;
			}

			
			SimBrokerageService sbs = SimBrokerageService.get();

			final EyePosition pos = getPosition();
			if (pos == null) {
				return;
			}

			// The label joins the position type's sell text, the ticker handle and a question
			// mark.
			EyeButton sell = new EyeButton(pos.getPositionType().emitSellButton(false)+ pos.getTicker().toHandle() + "?") {
				public void actionPerformed(ActionEvent e) {
					new BrokerageExit(PortfolioMapPopup.this, pos) {
						@Override
						protected void onDone() {
							PortfolioView view = ((PortfolioView) page.getWidget());
							view.requestLazyUpdate();
						}
					}.display();

				}
			};
			sell.asRaised();
			
			sell.setIcon(
					ImageUtil
					.getScaledIcon(sbs.getIcon(),
							20, 20));
			holder.add(sell, new CC().cell(0, 0).grow());

			// With trading unavailable, the button stays visible but disabled, with a tooltip
			// saying why.
			if (!BrokerageService.get().canBuyOrSell()) {
				sell.setEnabled(false);
				sell.setToolTipText("Cannot sell when the market is closed");
			}

		
		}
	}



	boolean isHolding() {
		// Only the exact text "still holding" in End_Type counts as held.
		return "still holding".contentEquals((CharSequence) value
				.get("End_Type"));

	}

}
