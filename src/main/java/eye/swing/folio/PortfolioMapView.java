/*
 * A BackMapView whose result popup is a PortfolioMapPopup bound to this view.
 */
package eye.swing.folio;

import eye.swing.treemap.BackMapView;
import eye.swing.treemap.ResultPopup;

public class PortfolioMapView extends BackMapView {

	public PortfolioMapView() {
		super();

	}


	@Override
	protected ResultPopup createPopup() {
		return new PortfolioMapPopup(this);

	}

}
