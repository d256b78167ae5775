/*
 * Helpers that search exception cause chains, build message and stack-trace text, rethrow or wrap
 * exceptions, and raise UnsupportedOperationException labelled with the caller. The chain searches
 * follow getCause from the given throwable until it runs out. The throwUnsupported overloads throw
 * rather than return. Their return type lets a caller write "throw throwUnsupported(...)" where
 * the compiler needs a statement that ends the method. Most of them name the calling method from
 * frame 1 of a fresh stack trace.
 */
package eye.util;

import eye.util.logging.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class ExceptionUtil {

	/**
	 * Matching uses equals through indexOf. The method returns true so it can sit inside an
	 * assert.
	 */
	public static boolean checkForDuplicates(List all, Object obj) {
		int index = all.indexOf(obj);

		if (index != -1) {
			throw new UtilException(obj + " is being added as a duplicate to " + all);
		}
		return true;
	}

	/**
	 * The given throwable itself is checked first. The result is null when nothing in the chain
	 * matches.
	 */
	public static <T extends Throwable> T getCause(Throwable t, Class<T> exceptionClass) {
		for (; t != null; t = t.getCause()) {
			if (exceptionClass.isInstance(t)) {
				return (T) t;
			}
		}
		return null;
	}

	/**
	 * Recurses down the chain, joining the messages as "a caused by b caused by c".
	 */
	public static String getExtendedMessage(Throwable t) {
		String message = getMessage(t);
		if (t.getCause() != null) {
			message += " caused by " + getExtendedMessage(t.getCause());
		}
		return message;
	}

	public static String getMessage(Throwable e) {
		String message = e.getMessage();
		if (message == null) {
			// provide a useful message such as the exception type is giving for null pointer exceptions
			return e.getClass().getSimpleName();
		}
		return message;
	}

	public static Throwable getRootCause(Throwable t) {
		if (t.getCause() == null) {
			return t;
		}
		return getRootCause(t.getCause());
	}

	public static boolean isCauseOf(Throwable t, Class<? extends Throwable> exceptionType) {
		for (; t != null; t = t.getCause()) {
			if (exceptionType.isInstance(t)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isExpected(Throwable t) {
		if (t instanceof UserException) {
			return ((UserException) t).expected;
		}
		return false;
	}

	/**
	 * Only the top-level type is tested, not its causes.
	 */
	public static boolean isInterupt(Throwable t) {
		return t instanceof Interupt || t instanceof InterruptedException;
	}

	public static boolean isWithin(String methodName) {
		// This searches the text of the current stack, which includes this method's own frame. So
		// any substring of "ExceptionUtil.isWithin" matches, and partial method names match too.
		return toStringWithStackTrace(new Throwable()).indexOf(methodName) != -1;
	}

	/** useful method for labeling what part of logic is not implimented */
	public static UnsupportedOperationException throwUnsupported() {
		// Frame 0 is this method, where the Exception is created, so frame 1 is its caller.
		StackTraceElement at = new Exception().getStackTrace()[1];
		throw new UnsupportedOperationException(at.getMethodName() + " is not supported in " + at.getClassName());
	}

	/**
	 * useful method for labeling what part of logic is not implimented.  For example:
	 *
	 * return false;
	 * case Unsupported:
	 *    throwUnsupported(access);
	 */
	public static UnsupportedOperationException throwUnsupported(Enum classType) {
		StackTraceElement at = new Exception().getStackTrace()[1];
		throw new UnsupportedOperationException(classType + " within " + at.getMethodName() + " is not supported in " + at.getClassName());
	}

	/**
	 * useful when we have to skip something because the feature has not been implemented yet
	 */
	public static UnsupportedOperationException throwUnsupported(Object object) {
		throw new UnsupportedOperationException(object + " of type " + object.getClass().getSimpleName() + " is not supported");
	}

	public static UnsupportedOperationException throwUnsupported(String string) {
		StackTraceElement at = new Exception().getStackTrace()[1];
		throw new UnsupportedOperationException("\"" + string + "\" within " + at.getMethodName() + " is not supported");
	}

	/**
	 * @param ignored rethrown when assertions are enabled, otherwise only logged
	 */
	public static void throwWhenAssert(Exception ignored) {
		// Under -ea the assert runs throwException, which throws the wrapped exception. Without
		// assertions the assert is skipped and the exception is only logged.
		assert throwException(ignored);
		Log.warning("swallowing exception", ignored);
	}

	public static String toHTMLWithStackTrace(Throwable t) {
		StringWriter s = new StringWriter();
		PrintWriter out = new PrintWriter(s);
		t.printStackTrace(out);
		out.close();
		return "<HTML>" + t.toString() + "<pre>" + s.toString() + "</pre></HTML>";
	}

	public static String toString(StackTraceElement[] stackTrace) {
		StringBuilder temp = new StringBuilder();
		for (StackTraceElement step : stackTrace) {
			temp.append("\n\tat " + step);
		}
		return temp.toString();
	}

	/**
	 * Printed stack-trace text starts with the throwable's toString, which also holds the message,
	 * so the message can appear twice.
	 */
	public static String toStringWithStackTrace(Throwable t) {
		StringWriter s = new StringWriter();
		PrintWriter out = new PrintWriter(s);
		t.printStackTrace(out);
		out.close();
		String message = t.getMessage();
		String msg;
		if (message == null) {
			msg = "";
		} else {
			msg = message + "\n";
		}
		msg += s.toString();
		return msg;
	}

	/**
	 * Unchecked exceptions come back unchanged and Errors are thrown at once. Only checked
	 * throwables are wrapped in a new RuntimeException.
	 */
	public static RuntimeException wrap(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new RuntimeException(t);
	}

	private static boolean throwException(Exception e) {
		throw wrap(e);
	}
}
