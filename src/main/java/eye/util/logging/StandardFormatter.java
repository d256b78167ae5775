/*
 * Formats a log record as one text block: a blank-line separator, a timestamp in
 * DateUtil.splunkLoggingFormat, fields added by the current ServiceEnv if any, level=NAME and an
 * optional tag, then the message and any throwable. A message that opens with key=value pairs
 * stays on the header line; any other text goes after " msg=" on its own line.
 */
package eye.util.logging;

import eye.service.ServiceEnv;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.StringUtils;

public class StandardFormatter extends Formatter {
	
	/**
	 * Appended straight after the level name with no separator added.
	 */
	private String tag;

	public StandardFormatter() {
		
	}
	public StandardFormatter(String tag) {
		this.tag = tag;
	}

	/**
	 * Examples: "user=5 x" appends " user=5 x"; "a=1\nrest" appends " a=1 msg=\nrest", because the
	 * substring keeps the newline; "Loaded\nk=v" has its = after the newline, so it appends "
	 * msg=\nLoaded\nk=v".
	 */
	public void emitMessageAndThrowable(LogRecord record, StringBuilder sb) {
		String msg = record.getMessage();
		if (msg != null) {
			int eq = msg.indexOf("=");
			int newLine = msg.indexOf("\n");
			
			// an = that comes up in a url does not start key=value pairs
			int http = StringUtils.indexOfAny(msg, "http:", "https:");
			if (http != -1 && eq > http) {
				eq = -1;
			}
			if (newLine > -1) {
				if (eq > newLine) {
					eq = -1;
				}
			}
			if (eq == -1) {
				sb.append(" msg=\n");
				sb.append(msg);
			} else {
				if (newLine == -1) {
					sb.append(" ");
					sb.append(msg);
				} else {
					sb.append(" ");
					sb.append(msg.substring(0, newLine));
					sb.append(" msg=");
					sb.append(msg.substring(newLine));
				}
			}
		}

		if (record.getThrown() != null) {
			if (ExceptionUtil.isExpected(record.getThrown())
					&& record.getThrown().getCause() == null) {
				// expected exceptions without a cause only show their message
				if (sb.indexOf(":", sb.length() - 2) == -1) {
					sb.append(":  ");
				}
				sb.append(record.getThrown().getMessage());
			} else {
				sb.append(ExceptionUtil.toStringWithStackTrace(record.getThrown()));
			}
		}

	}

	public String format(final LogRecord record) {
		
		try {
	
			StringBuilder sb = new StringBuilder();
			// A failure while building the header is written into the output, and the message is
			// still emitted after it.
			try {
				ServiceEnv env = ServiceEnv.get();
				sb.append("\n\n");
				sb.append(DateUtil.splunkLoggingFormat.format(record.getMillis()));
				sb.append(" ");
				if (env != null) {
					env.addToLog(sb);
				}
				sb.append(" level="+record.getLevel().getName());
				if (tag != null) {
					sb.append(tag);
				}
			} catch (Throwable t) {
				sb.append("\n");
				sb.append(ExceptionUtil.toStringWithStackTrace(t));
				sb.append("\n");

			}
			emitMessageAndThrowable(record, sb);
			return sb.toString();
			
		} catch (Throwable t) {
			// never let the logging fail, just write the message
			t.printStackTrace(System.err);
			return "error writing log";
		}
	}

}
