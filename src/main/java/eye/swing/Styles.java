package eye.swing;

import java.awt.Font;

/**
 * Shared fonts of the Swing views.
 */
public class Styles {

	public static class Fonts {
		/** small italic text that tells the user what a panel is for */
		public static final Font instructions = new Font(Font.SANS_SERIF, Font.ITALIC, Sizes.scale(11));
	}
}
