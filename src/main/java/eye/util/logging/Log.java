package eye.util.logging;

import eye.util.logging.handler.JavaLoggingHandler;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging facade. A category such as "server.action" is the logger "eye.server.action"
 * (a class category is its simple name); messages without one go to the logger "eye". Each
 * message is handed to every installed handler; at first that is one JavaLoggingHandler.
 */
public class Log {

	/**
	 * The folder the log files go to; set by the logging setup.
	 */
	public static File loggingDir;

	public static final Log impl = new Log();

	/**
	 * Holds the loggers whose level was set, since java.util.logging keeps loggers only weakly.
	 */
	private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();

	private final List<JavaLoggingHandler> handlers = new CopyOnWriteArrayList<>(List.of(new JavaLoggingHandler()));

	private Log() {
	}

	public static void addLogHandler(JavaLoggingHandler handler) {
		impl.handlers.add(handler);
	}

	public static void config(String msg, String category) {
		log(Level.CONFIG, category, msg, null);
	}

	public static void config(Throwable t, String category) {
		log(Level.CONFIG, category, t.getMessage(), t);
	}

	public static Logger getLogger(String category) {
		String name = category == null ? "eye" : "eye." + category;
		return loggers.computeIfAbsent(name, Logger::getLogger);
	}

	public static void info(String msg) {
		log(Level.INFO, null, msg, null);
	}

	public static void info(String msg, String category) {
		log(Level.INFO, category, msg, null);
	}

	public static void info(Throwable t, String category) {
		log(Level.INFO, category, t.getMessage(), t);
	}

	public static boolean isConfig(String category) {
		return getLogger(category).isLoggable(Level.CONFIG);
	}

	/**
	 * Removes every handler, so a setup can install its own.
	 */
	public static void reset() {
		impl.handlers.clear();
	}

	/**
	 * The level of every category that has none of its own.
	 */
	public static void setDefaultLevel(Level level) {
		getLogger(null).setLevel(level);
	}

	public static void setLevel(Class<?> category, Level level) {
		setLevel(category.getSimpleName(), level);
	}

	public static void setLevel(String category, Level level) {
		getLogger(category).setLevel(level);
	}

	public static void severe(String msg) {
		log(Level.SEVERE, null, msg, null);
	}

	public static void severe(String msg, Throwable t) {
		log(Level.SEVERE, null, msg, t);
	}

	public static void severe(Throwable t) {
		log(Level.SEVERE, null, t.getMessage(), t);
	}

	/**
	 * A Throwable is logged with its stack trace, anything else by its text.
	 */
	public static void warning(Object msg) {
		if (msg instanceof Throwable) {
			warning((Throwable) msg);
		} else {
			log(Level.WARNING, null, String.valueOf(msg), null);
		}
	}

	public static void warning(String msg, String category) {
		log(Level.WARNING, category, msg, null);
	}

	public static void warning(String msg, Throwable t) {
		log(Level.WARNING, null, msg, t);
	}

	public static void warning(Throwable t) {
		log(Level.WARNING, null, t.getMessage(), t);
	}

	public List<JavaLoggingHandler> getHandlers() {
		return handlers;
	}

	private static void log(Level level, String category, String msg, Throwable t) {
		for (JavaLoggingHandler handler : impl.handlers) {
			handler.publish(category, level, msg, t);
		}
	}
}
