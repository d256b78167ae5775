package eye.util;

/**
 * May be left out of what is shown to the user.
 */
public interface Hidable {
	boolean isHidden();
}
