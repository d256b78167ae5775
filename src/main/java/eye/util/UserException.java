package eye.util;

/**
 * An error whose message is meant for the user. An expected one is an ordinary mistake of the
 * user, reported by its message alone, without a stack trace.
 */
public class UserException extends RuntimeException {

	public boolean expected;

	public UserException(String message) {
		this(message, true);
	}

	public UserException(String message, boolean expected) {
		super(message);
		this.expected = expected;
	}

	public UserException(String message, Throwable cause) {
		super(message, cause);
	}

	public static boolean isExpected(Throwable t) {
		return ExceptionUtil.isExpected(t);
	}
}
