package eye.util;

/**
 * Writes a readable, indented form of itself, e.g. for logs.
 */
public interface PrettyPrintable {
	void toPrettyString(String indent, StringBuilder sb);

	default String toPrettyString() {
		StringBuilder sb = new StringBuilder();
		toPrettyString("", sb);
		return sb.toString();
	}
}
