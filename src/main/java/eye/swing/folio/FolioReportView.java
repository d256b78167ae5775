package eye.swing.folio;

import eye.page.folio.FolioReportVodel;
import eye.swing.AbstractView;
import eye.swing.EyeButton;

import java.awt.event.ActionEvent;

/**
 * A report vodel as the button that opens its report dialog.
 */
public class FolioReportView extends AbstractView<FolioReportVodel> {

	@Override
	public void display() {
		add(new EyeButton(vodel.getLabel() != null ? vodel.getLabel() : "Portfolio Report") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new FolioReportDialog(vodel).open();
			}
		});
	}
}
