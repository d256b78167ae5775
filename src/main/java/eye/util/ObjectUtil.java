package eye.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * Null-safe comparing and plain text forms of values.
 */
public class ObjectUtil {

	/**
	 * Nulls sort last.
	 */
	public static <T extends Comparable<? super T>> int compare(T a, T b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? 1 : -1;
		}
		return a.compareTo(b);
	}

	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * The text form used in urls and listings: null gives "", a date its yyyy-MM-dd form, a whole
	 * double has no ".0" and no number uses an exponent.
	 */
	public static String format(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return DateUtil.serverFormat.format((Date) value);
		}
		if ((value instanceof Double || value instanceof Float) && Double.isFinite(((Number) value).doubleValue())) {
			return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
		}
		return value.toString();
	}

	public static boolean notEquals(Object a, Object b) {
		return !equals(a, b);
	}
}
