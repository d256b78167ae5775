package eye.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number conversion and formatting. Formats use a point for decimals in every locale, so edited
 * text parses back with Double.valueOf.
 */
public class NumberUtil {

	private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);

	/**
	 * Prices closer than this count as equal.
	 */
	private static final double TOLERANCE = 0.000001;

	/**
	 * NaN equals NaN here, unlike with ==.
	 */
	public static boolean equal(double a, double b) {
		if (Double.isNaN(a) || Double.isNaN(b)) {
			return Double.isNaN(a) && Double.isNaN(b);
		}
		return a == b || Math.abs(a - b) < TOLERANCE;
	}

	/**
	 * The value is already in percent: 12.5 gives "12.5%". Null gives "".
	 */
	public static String formatAsPercent(Double value) {
		return value == null ? "" : formatDecimal(value) + "%";
	}

	/**
	 * "$1,234.50", or "-$1,234.50" below zero.
	 */
	public static String formatCash(double value) {
		return new DecimalFormat("$#,##0.00;-$#,##0.00", SYMBOLS).format(value);
	}

	/**
	 * Up to four decimals and no grouping, e.g. "1234.5". Null gives "".
	 */
	public static String formatDecimal(Double value) {
		return value == null ? "" : new DecimalFormat("0.####", SYMBOLS).format(value);
	}

	public static long parseLong(String s) {
		return Long.parseLong(s.trim());
	}

	/**
	 * A Number as it is, a String parsed (grouping commas allowed), null as null.
	 */
	public static Double toDouble(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		return Double.valueOf(o.toString().replace(",", "").trim());
	}

	/**
	 * A Number is truncated; a String must hold a whole number.
	 */
	public static long toLong(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		return parseLong(o.toString());
	}
}
