package eye.swing.folio;

import eye.page.folio.PortfolioPage;
import eye.swing.AbstractView;
import eye.swing.LazyAction;
import eye.swing.widget.MigPanel;
import eye.vodel.Vodel;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * The portfolio page: its summary and report button on top, the value chart beside the treemap of
 * the holdings, and the order table below.
 */
public class PortfolioView extends AbstractView<PortfolioPage> {
	private boolean updateRequested;

	@Override
	public void display() {
		setLayout(new MigLayout("fill, insets 6", "[grow, fill][grow, fill]", "[][grow, fill][grow, fill]"));
		MigPanel top = new MigPanel();
		for (Vodel field : vodel.summary.getChildren()) {
			top.add(ensureWidget(field), new CC().gapRight("20"));
		}
		top.add(ensureWidget(vodel.report));
		add(top, new CC().spanX().wrap());
		add(titled(vodel.backtest.chart, "Value"));
		add(titled(vodel.backtest.map, "Holdings"), new CC().wrap());
		add(titled(vodel.orders, "Orders"), new CC().spanX());
	}

	/**
	 * Reloads the page later on the event thread, once however often it is asked before then.
	 */
	public void requestLazyUpdate() {
		if (updateRequested) {
			return;
		}
		updateRequested = true;
		new LazyAction() {
			@Override
			public void run() {
				if (vodel.isLive()) {
					vodel.reload();
				}
			}
		};
	}

	private JComponent titled(Vodel child, String title) {
		JComponent widget = ensureWidget(child);
		widget.setBorder(BorderFactory.createTitledBorder(title));
		return widget;
	}
}
