package eye.util;

/**
 * An object failed its validation; the message tells the user why.
 */
public class ValidationException extends UserException {

	public ValidationException(String message) {
		super(message);
	}
}
