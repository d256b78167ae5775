package eye.swing;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Sizes in pixels, scaled for the screen, and HTML that fixes the width of Swing text.
 */
public class Sizes {

	/**
	 * How many pixels a size unit takes; by default 1 per 96 dots per inch of the screen, at
	 * least 1.
	 */
	private static int userScale = GraphicsEnvironment.isHeadless() ? 1
			: Math.max(1, Math.round(Toolkit.getDefaultToolkit().getScreenResolution() / 96f));

	/**
	 * The start of an HTML label whose text sits in a table cell of the given width, so that
	 * labels with the same header line up.
	 */
	public static String getTableHTMLHeader(int width) {
		return "<HTML><table cellpadding=0 cellspacing=0><tr><td width=" + width + ">";
	}

	public static int scale(int size) {
		return size * userScale;
	}

	public static void setUserScale(int scale) {
		userScale = scale;
	}

	/**
	 * HTML whose lines wrap at the given (scaled) width.
	 */
	public static String wrapInHtml(int width, StringBuilder body) {
		return "<HTML><body width=" + scale(width) + "px>" + body + "</body></HTML>";
	}
}
