/*
 * Client-side logging built on LogConfig. setupForClient turns on console output only when
 * PLAY_URL contains "localhost". On the first call it makes the log directory and runs
 * commonSetup; later calls just strip the old file and remote handlers. It then deletes stale log
 * files, attaches a rotating file handler and a RemoteHandler to eyeLogger, and applies
 * configure's levels. RemoteHandler sends records of WARNING and above to the server through
 * ConnectionService on one background thread, skipping messages already seen within the cache
 * window.
 */
package eye.vodel.page;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import eye.EyeConstants;
import eye.EyeInfo;
import eye.client.connection.ClientConnectionService;
import eye.page.stock.NavService;
import eye.service.ConnectionService;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.UserException;
import eye.util.UtilException;
import eye.util.logging.Log;
import eye.util.logging.LogConfig;
import eye.util.logging.StandardFormatter;
import eye.util.swing.SwingUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class ClientLogging extends LogConfig {

	/**
	 * Kept across setup calls; null means a new file handler must be created.
	 */
	private static FileHandler clientFileHandler;

	/**
	 * A single thread sends remote records one at a time and in order, without blocking the thread
	 * that logged them.
	 */
	private static Executor remoteLog = Executors.newFixedThreadPool(1);
	
	/**
	 * Recently sent message texts, up to 150 entries, each expiring 60 minutes after it is
	 * written. setupForClient builds a new cache, so a reset forgets earlier messages.
	 */
	private static Cache<Object, Object> REMOTE_MESSAGES;

	private static String UPDATE_KEY;
	
	/**
	 * The handler is closed before FileUtil.clear runs, and the shared state is then nulled so
	 * setupForClient takes its first-time path.
	 */
	public static void clearClientLogs() {
		// reset the old logger so we can write to the files again
		if (clientFileHandler != null) {
			clientFileHandler.close();
		}
		FileUtil.clear(Log.loggingDir);
		Log.loggingDir = null;
		eyeLogger = null;
		clientFileHandler = null;
		setupForClient();
		Log.info("#######Reset Logs#########");
	}

	/** called from the client */
	public synchronized static void setupForClient() {
		REMOTE_MESSAGES =  CacheBuilder.newBuilder().maximumSize(150).expireAfterWrite(60, TimeUnit.MINUTES).build();

		if (ClientConnectionService.PLAY_URL != null && ClientConnectionService.PLAY_URL.contains("localhost")) {
			PRINT_LOG_TO_CONSOLE = true;
		}  else {
			PRINT_LOG_TO_CONSOLE = false;
		}

		try {
			String app = "equities-lab";
			String root = EyeConstants.getLoggingDir();
			File eqDir = FileUtil.ensureDir(EyeConstants.getEqDir());
			// On Windows a hidden data directory is unhidden, then the handler and logger are
			// dropped so everything below is rebuilt from scratch.
			if (FileUtil.isWindows() && eqDir.isHidden()) {
				SwingUtil.emergencyStartupReport("Your "+eqDir.getCanonicalPath()+" directory is hidden. We will attempt to fix it now...");
				FileUtil.ensureNotHidden(eqDir);
				if (clientFileHandler != null) {
					clientFileHandler.close();
					clientFileHandler = null;
				}
				Log.loggingDir = null;
				eyeLogger = null;
			}
			if (eyeLogger == null) {
		
				if (Log.loggingDir == null) {
					Log.loggingDir = new File(root);
					FileUtil.ensureDir(Log.loggingDir);
				}

				eyeLogger = commonSetup(new StandardFormatter());
				try {
					// Writing the readme also tests that the directory is writable; if it fails,
					// the user is told and the process exits with -1.
					FileUtil.saveFile(Log.loggingDir.getAbsoluteFile() + "/readme.txt",
							"Logs rotate from 0 to 19, most recent logs are always 0. We rotate the log everytime the page is reloaded or restored");
				} catch (Throwable e) {
					System.out.print(ExceptionUtil.toStringWithStackTrace(e));
					SwingUtil.emergencyStartupReport("Your " + Log.loggingDir.getParentFile().getCanonicalPath()
							+ " directory cannot be written to. Try renaming it and running Equities Lab again.");
					System.exit(-1);
				}
			} else {
		
				// Old file and remote handlers are removed before new ones are added below, so none
				// is attached twice; the closed file handler is made anew.
				for (Handler hand : eyeLogger.getHandlers()) {
					if (hand instanceof FileHandler) {
						hand.flush();
						hand.close();
						eyeLogger.removeHandler(hand);
						clientFileHandler = null;
					} else if (hand instanceof RemoteHandler) {
						eyeLogger.removeHandler(hand);
					}
				}
			}

			// create a new file handler after deleting logs older than three days
			loggingFileName = root + app + ".0.0.log";

			// loggingFileName names generation 0 of the "app.%g.%u.log" pattern, which holds the
			// newest records. Paths are built as root + app with no separator added.
			if (clientFileHandler == null) {
				File dir = new File(root);
				File[] fileList = dir.listFiles();
				// listFiles returns null when root is not a readable directory.
				if (fileList == null) {
					throw new UtilException(root
							+ " is not a directory and/or we could not access it. We need to access this directory.");
				}
				for (File file : fileList) {
					// Files whose names start with the app name and are more than three days old
					// are deleted. The new handler then rotates 20 files of 1000000 bytes each,
					// about 20 MB in total.
					if (file.getName().startsWith(app)
							&& DateUtil.isDaysOlder(new Date(file.lastModified()), 3)) {
						file.delete();
					}
				}

				// at most 1 megabyte per log file, 20 rotating files
				clientFileHandler = new FileHandler(root + app + ".%g.%u.log", 1000000, 20);
			}
			clientFileHandler.setFormatter(new StandardFormatter());
			
			eyeLogger.addHandler(clientFileHandler);
			createRemoteLogger();
			
			// configure runs last and sets every handler on the eye logger, including the two just
			// added, to FINE.
			configure();

		} catch (SecurityException e) {
			throw ExceptionUtil.wrap(e);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}

	}

	protected static void createRemoteLogger() {
			Handler remote = new RemoteHandler();
			eyeLogger.addHandler(remote);
	}
	
	/**
	 * The first clock value is cached, so every report in this run carries the same updated="…"
	 * text.
	 */
	private static String getUpdateKey() {
		if (UPDATE_KEY == null) {
			UPDATE_KEY = "updated=\"" + EyeInfo.getTimeClock() + "\"";
		}
		return UPDATE_KEY;
	}
	
	/**
	 * Writes the date, level and logger name on one line, then the message and any stack trace
	 * below. One Date is reused across calls instead of being allocated per record.
	 */
	public static class ClientFormatter extends Formatter {

		private final Date current = new Date();

		public String format(LogRecord record) {
			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			current.setTime(record.getMillis());
			sb.append(format.format(current));
			sb.append(" ");
			sb.append(record.getLevel());
			sb.append(" ");
			sb.append(record.getLoggerName());
			sb.append("\n");
			if (record.getMessage() != null) {
				sb.append(record.getMessage());
				sb.append("\n");
			}
			if (record.getThrown() != null) {
				sb.append(ExceptionUtil.toStringWithStackTrace(record.getThrown()));
			}
			return sb.toString();
		}

	}
	

	

	/**
	 * Nothing is buffered locally, so close and flush have nothing to do.
	 */
	private static final class RemoteHandler extends Handler {

		@Override
		public void close() throws SecurityException {
		}

		@Override
		public void flush() {
		}

		@Override
		public void publish(LogRecord record) {
			if (NavService.IGNORE_BACKTEST_DATA) {
				return;
			} 
			
			// Only WARNING and above are sent; for example INFO (800) is below WARNING (900) and
			// is dropped.
			if (record.getLevel().intValue() < Level.WARNING.intValue()) {
				return;
			}
			if (record.getMessage() != null) {
				// Duplicates are matched by message text alone, so records with a null message are
				// never treated as duplicates.
				if (REMOTE_MESSAGES.getIfPresent(record.getMessage()) != null) {
					return;
				}
				REMOTE_MESSAGES.put(record.getMessage(), record.getMessage());
			}
			
			if (record.getThrown() != null) {
				// don't report errors raised from the connection or logging code itself
				for (StackTraceElement elem : record.getThrown().getStackTrace()) {
					String className = elem.getClassName();
					if (className.contains("ConnectionService")
							|| className.contains("DataService") || className.contains("ClientLogging")
							|| className.contains("LoginEx")) {
						return;
					}
				}
			}

			// send asynchronously on a single background thread
			remoteLog.execute(() -> {
				try {
					EyeRecord error = new EyeRecord();
					StringBuilder sb = new StringBuilder();
					try {
						// The page is optional context; if it can't be read, the report goes out
						// without it.
						sb.append(
								getUpdateKey() +" page=\"" + Env.getPage().toHandle() + "\"\n");
					} catch (Throwable t) {
						// the page is optional information
					}

					// The message is left out when it equals the throwable's message, so the same
					// text does not appear twice.
					if (record.getMessage() != null && (record.getThrown() == null
							|| !record.getMessage().equals(record.getThrown().getMessage()))) {
						sb.append(record.getMessage());
						sb.append("\n");
					}
					if (record.getThrown() != null) {
						// A UserException sends only its message, without a stack trace.
						if (record.getThrown() instanceof UserException) {
							sb.append(record.getThrown().getMessage());
						} else {
							sb.append(ExceptionUtil.toStringWithStackTrace(record.getThrown()));
						}
					}
					error.set("clientError", sb.toString());
					error.set("errorLevel", record.getLevel().getName());
					ConnectionService cs = ServiceUtil.getServiceIfStarted(ConnectionService.class);
					// If ConnectionService is not started or not ready, the record is dropped and
					// not sent later.
					if (cs != null && cs.isReady()) {
						cs.put("AccountControl/remoteLog", error, null);
					}
				} catch (Throwable e) {
					Log.severe("While trying to add a remote log", e);
				}
			});
		}
	}
}
