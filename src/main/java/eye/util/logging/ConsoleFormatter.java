package eye.util.logging;

import eye.util.ExceptionUtil;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One short line per record for the console: time, level, category and message, e.g.
 * "10:15:02:31 WARNING server: no reply". Below it comes the message of an expected exception or
 * the stack trace of any other.
 */
public class ConsoleFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(LogConfig.standardFormat.format(record.getMillis()));
		sb.append(record.getLevel().getName());
		String name = record.getLoggerName();
		if (name != null && name.startsWith("eye.")) {
			sb.append(" ").append(name.substring(4));
		}
		sb.append(": ").append(record.getMessage());
		Throwable t = record.getThrown();
		if (t != null) {
			sb.append("\n").append(ExceptionUtil.isExpected(t) ? t.getMessage() : ExceptionUtil.toStringWithStackTrace(t));
		}
		return sb.append("\n").toString();
	}
}
