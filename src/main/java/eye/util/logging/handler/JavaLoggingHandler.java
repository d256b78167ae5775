package eye.util.logging.handler;

import eye.util.logging.Log;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Hands Log's messages to java.util.logging, to the logger of their category.
 */
public class JavaLoggingHandler {

	public void publish(String category, Level level, String msg, Throwable t) {
		Logger logger = Log.getLogger(category);
		if (logger.isLoggable(level)) {
			LogRecord record = new LogRecord(level, msg);
			record.setLoggerName(logger.getName());
			// names the category as the source, not this handler
			record.setSourceClassName(logger.getName());
			record.setThrown(t);
			logger.log(record);
		}
	}
}
