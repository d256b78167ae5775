package eye.prop;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a typed phrase into the text to complete and a time code at its end: "sales 1q",
 * "sales_1q" and "sales1q" complete "sales" among the 1Q props only, and "debt12m" completes
 * "deb" among the T12M props.
 */
public class PropLookupFilter {
	private static final Pattern TIME_CODED = Pattern.compile("(.+?)[ _]?(t12m|[1-9][qy])");

	public final String text;

	private final String timeCode;

	public PropLookupFilter(String phrase) {
		Matcher m = TIME_CODED.matcher(phrase);
		if (m.matches()) {
			text = m.group(1);
			timeCode = m.group(2).toUpperCase();
		} else {
			text = phrase;
			timeCode = null;
		}
	}

	public boolean include(Prop prop) {
		return timeCode == null || timeCode.equals(prop.timeCode);
	}
}
