package eye.util;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

	/**
	 * Puts sep between the words of a camel-case name: "interestBearingAssets" gives "interest
	 * Bearing Assets", and an upper-case run keeps together, so "PERatio" gives "PE Ratio".
	 */
	public static String addSepToJavaNormalFormName(String name, String sep) {
		return name.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", sep);
	}

	public static String addSpacesToJavaNormalFormName(String name) {
		return addSepToJavaNormalFormName(name, " ");
	}

	public static boolean containsAny(String s, String[] parts) {
		if (s == null) {
			return false;
		}
		for (String part : parts) {
			if (s.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the first max characters and marks the cut with "...". Null stays null.
	 */
	public static String cutOff(String s, int max) {
		if (s == null || s.length() <= max) {
			return s;
		}
		return s.substring(0, max) + "...";
	}

	/**
	 * The part before the first sep, or all of s when it has none.
	 */
	public static String getPrefix(String s, String sep) {
		int i = s.indexOf(sep);
		return i == -1 ? s : s.substring(0, i);
	}

	/**
	 * The part after the last sep, or all of s when it has none: "s-HPQ-2O2" gives "2O2".
	 */
	public static String getSuffix(String s, String sep) {
		int i = s.lastIndexOf(sep);
		return i == -1 ? s : s.substring(i + sep.length());
	}

	/**
	 * True when s has a character other than white space.
	 */
	public static boolean hasContent(String s) {
		return !isBlank(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isIn(String s, String... choices) {
		for (String choice : choices) {
			if (choice.equals(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A Java identifier, such as "Sales" or "netIncome_1Q": no spaces or punctuation, and no
	 * leading digit.
	 */
	public static boolean isJavaNormalForm(String s) {
		if (isEmpty(s) || !Character.isJavaIdentifierStart(s.charAt(0))) {
			return false;
		}
		for (int i = 1; i < s.length(); i++) {
			if (!Character.isJavaIdentifierPart(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Digits only, so no sign, point or spaces.
	 */
	public static boolean isNumeric(String s) {
		return !isEmpty(s) && s.chars().allMatch(c -> c >= '0' && c <= '9');
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Undoes the quoting a spreadsheet adds when it saves a cell as text: "say ""hi""" gives
	 * say "hi". Unquoted text is returned as it is.
	 */
	public static String removeExcelFormatting(String s) {
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1).replace("\"\"", "\"");
		}
		return s;
	}

	public static boolean safeContains(String s, String part) {
		return s != null && s.contains(part);
	}
}
