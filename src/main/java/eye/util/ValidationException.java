package eye.util;

/**
 * An object failed its validation.
 */
public class ValidationException extends RuntimeException {

	public ValidationException(String message) {
		super(message);
	}
}
