/*
 * Insertion-ordered map from String keys, whose require fails with suggested keys when a name is
 * missing, and whose pretty printing writes values in insertion order.
 */
package eye.util;

import java.util.LinkedHashMap;

public class LinkedEyeMap<N> extends LinkedHashMap<String, N> implements PrettyPrintable {

	public N require(String key) {
		N n = get(key);
		// A key mapped to null counts as missing, just like an absent key.
		if (n == null) {
			String message = "There is no value with the name of '" + key + "'\n Did you mean: \n\t'";
			String suggestions = "";
			// provide a complete list of any keys in which what was passed in was a substring of the key
			for (String possibleKey : this.keySet()) {
				// Suggestions are keys that contain the request, ignoring case: "price" suggests
				// "Price" and "unitPrice".
				if (possibleKey.toLowerCase().indexOf(key.toLowerCase()) != -1) {
					suggestions += possibleKey + "' ";
				}
			}
			// Under two characters means no key matched, so every key is listed instead.
			if (suggestions.length() < 2) {
				suggestions = "all keys:" + this.keySet().toString();
			}
			message += suggestions;

			throw new IllegalStateException(message);
		}
		return n;
	}

	public Double requireDouble(String key) {
		return NumberUtil.toDouble(require(key));
	}

	@Override
	public void toPrettyString(String indent, StringBuilder sb) {
		for (Object value : this.values()) {
			if (value instanceof PrettyPrintable) {
				((PrettyPrintable) value).toPrettyString(indent, sb);
			} else {
				// Nothing separates consecutive values here; any separation comes from indent or
				// ObjectUtil.format.
				sb.append(indent).append(ObjectUtil.format(value));
			}
		}
	}
}
