package eye.swing.widget;

import javax.swing.JPanel;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * A panel laid out by MigLayout; children are added with CC constraints.
 */
public class MigPanel extends JPanel {

	/**
	 * Layout constraints to start from: no gaps at the panel's edges beyond a small inset.
	 */
	public static LC layoutLC() {
		return new LC().insets("4");
	}

	public MigPanel() {
		this(layoutLC());
	}

	public MigPanel(LC lc) {
		super(new MigLayout(lc));
	}
}
