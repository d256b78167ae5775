package eye.util;

/**
 * Has a name to be found by and a label to be shown.
 */
public interface Namable {
	String getLabel();

	String getName();

	/**
	 * A short text that tells the user which object this is, e.g. in a message.
	 */
	default String toHandle() {
		return getName();
	}
}
