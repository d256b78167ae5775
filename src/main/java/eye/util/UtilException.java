package eye.util;

/**
 * A misuse of one of the util helpers.
 */
public class UtilException extends RuntimeException {

	public UtilException(String message) {
		super(message);
	}
}
