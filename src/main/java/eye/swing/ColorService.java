package eye.swing;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * Colors of the Swing views; a panel takes a look by setting a copy of one of the UIs here.
 */
public class ColorService {

	/** panels where the user edits settings */
	public static final PanelColors editorUI = new PanelColors(new Color(0xEEF2F8));

	/**
	 * A panel UI that paints its panel in one background color.
	 */
	public static class PanelColors extends BasicPanelUI {
		private final Color background;

		public PanelColors(Color background) {
			this.background = background;
		}

		/**
		 * A UI belongs to one panel, so each panel gets its own copy.
		 */
		public PanelColors copy() {
			return new PanelColors(background);
		}

		@Override
		public void installUI(JComponent c) {
			super.installUI(c);
			c.setBackground(background);
			c.setOpaque(true);
		}
	}
}
