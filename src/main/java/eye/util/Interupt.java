package eye.util;

/**
 * Stops the work under way, e.g. when its service closes; used as control flow rather than
 * reported as an error.
 */
public class Interupt extends RuntimeException {

	public Interupt(String message) {
		super(message);
	}

	public Interupt(Throwable cause) {
		super(cause);
	}
}
