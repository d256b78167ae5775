package eye.util;

/**
 * Builds pieces of HTML for Swing labels and popups.
 */
public class HtmlUtil {

	/**
	 * Appends a table row of the label and the value in its plain text form.
	 */
	public static void emitRow(String label, StringBuilder html, Object value) {
		html.append("<tr><td>").append(label).append("</td><td>").append(ObjectUtil.format(value)).append("</td></tr>");
	}
}
