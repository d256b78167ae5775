/*
 * Sets up java.util.logging for the program around a shared "eye" logger. standardSetup creates
 * the log directory, then commonSetup resets the Log facade, takes the "eye" logger, cuts it off
 * from parent handlers and swaps its handlers for an optional console handler, and configure sets
 * per-category levels. standardSetup then adds a rotating file handler and gives the "org" logger
 * the same console treatment. All state is static and shared: eyeLogger, the file handler and
 * Log.loggingDir, which must be set before configure runs or it throws.
 */
package eye.util.logging;

import eye.service.EyeService;
import eye.transfer.DiskCacheService;
import eye.transfer.FetchService;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.logging.handler.JavaLoggingHandler;
import eye.vodel.term.Ops;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.apache.commons.lang3.time.FastDateFormat;

public class LogConfig {

	/**
	 * FastDateFormat instances are thread-safe, so one shared instance can serve every formatter
	 * and thread.
	 */
	public static FastDateFormat format = FastDateFormat.getInstance("yyyy-MM-dd h:mm:ss:SS");
	public static FastDateFormat standardFormat = FastDateFormat.getInstance("h:mm:ss:SS ");

	/**
	 * Null until commonSetup runs; ensureStandardSetup and ClientLogging test it to decide whether
	 * setup is still needed.
	 */
	protected static Logger eyeLogger;
	/**
	 * Stays "Not found" unless a subclass assigns it; in this code only ClientLogging does.
	 */
	protected static String loggingFileName = "Not found";

	/**
	 * The file handler opened by standardSetup, kept so a later call can close it before opening
	 * one at a new root.
	 */
	private static FileHandler handler;

	/**
	 * Read by configureLogger: when false, the reconfigured loggers get no console handler at all.
	 */
	public static boolean PRINT_LOG_TO_CONSOLE = true;
	

	/**
	 * eyeLogger must already be set by a setup call, otherwise this throws a NullPointerException.
	 */
	public static void addHandler(Handler h) {
		eyeLogger.addHandler(h);
		h.setLevel(Level.FINE);
	}

	/**
	 * The Log facade is reset and given its handler first, so the levels that configure sets at
	 * the end apply to a fresh facade.
	 */
	public static Logger commonSetup(Formatter formatter) {

		Log.reset();
		Log.addLogHandler(new JavaLoggingHandler());
		
		// this will be the top level log
		eyeLogger = Logger.getLogger("eye");
		

		// log only fine and above, handler can filter higher
		eyeLogger.setLevel(Level.FINE);
		// Keeps records from also reaching the root logger's default console handler, which would
		// print them a second time.
		eyeLogger.setUseParentHandlers(false);
		configureLogger(eyeLogger);
		// configure throws unless Log.loggingDir names an existing directory, so callers must set
		// it before calling commonSetup.
		configure();
		
		return eyeLogger;
	}

	/**
	 * The eye logger and all its handlers are opened to FINE so that the per-category levels set
	 * through Log below do the real filtering. Every category gets INFO except "python", and
	 * repeating a name such as "auth" just sets the same level again.
	 */
	public static void configure() {
		if (Log.loggingDir == null) {
			throw new IllegalStateException("Must call standard setup or client setup");
		}

		if (!Log.loggingDir.isDirectory()) {
			throw new IllegalStateException("The directory " + Log.loggingDir + " must exist");
		}

		Logger log = Logger.getLogger("eye");
		log.setLevel(Level.FINE);
		// allow everything at least
		for (Handler hnd : log.getHandlers()) {
			hnd.setLevel(Level.FINE);
		}

		Level level = Level.INFO;
		Log.setDefaultLevel(level);
		Log.setLevel("server", level);
		Log.setLevel("server.action", level);
		Log.setLevel("timer.server", level);
		Log.setLevel("dirty", level);
		Log.setLevel("server.update", level);
		Log.setLevel("vodel", level);
		Log.setLevel("services", level);
		// CONFIG sits one step below INFO, so this category also lets CONFIG records through.
		Log.setLevel("python", Level.CONFIG);
		Log.setLevel("auth", level);
		Log.setLevel("controlTree", level);
		Log.setLevel("render", level);
		Log.setLevel("treeMap.sorting", level);

		Log.setLevel("undo", level);
		Log.setLevel("help", level);
		Log.setLevel("data", level);

		Log.setLevel("note", level);
		Log.setLevel("drag", level);
		Log.setLevel("nav", level);
		Log.setLevel("cut-copy", level);
		Log.setLevel("server.update.watchlist", level);
		Log.setLevel("server.backtest", level);

		Log.setLevel("tearSheet", level);

		Log.setLevel("mail", level);
		Log.setLevel("term.parser", level);
		Log.setLevel("control.flow", level);
		Log.setLevel("memory", level);
		Log.setLevel("auth", level);
		Log.setLevel("focus", level);
		Log.setLevel("server.await", level);
		Log.setLevel("brokerage", level);
		Log.setLevel("capture", level);
		Log.setLevel("data.analysis", level);
	
		Log.setLevel("tow", level);
		Log.setLevel("database", level);
	
		Log.setLevel("job", level);
	
		Log.setLevel("alert", level);

		Log.setLevel("ui.size", level);
		Log.setLevel("logging", level);
		Log.setLevel(EyeService.class, level);
		Log.setLevel(DiskCacheService.class, level);
		Log.setLevel(FetchService.class, level);
		Log.setLevel(Ops.class, level);
	

	}

	/**
	 * Only the first call with no logger does anything; later calls keep the old location even if
	 * root differs.
	 */
	public static void ensureStandardSetup(String root) {
		if (eyeLogger == null) {
			standardSetup(root);
		}
	}

	public static String getLogName() {
		return loggingFileName;
	}

	public static void standardSetup() {
		standardSetup("./logs", new StandardFormatter());
	}

	public static void standardSetup(String root) {
		standardSetup(root, new StandardFormatter());
	}

	public static Logger standardSetup(String root, Formatter formatter) {

		// can be called multiple times to set the log location
		if (handler != null) {
			// Closing releases the old files before a handler is opened at the new root, so
			// repeated calls never leave two file handlers open.
			handler.close();
			handler = null;
		}
		// only let warnings through from the default global log
		Logger.getGlobal().setLevel(Level.WARNING);

		
		Log.loggingDir = new File(root);

		// The directory is created when missing, so configure's isDirectory check passes
		// afterwards.
		if (!Log.loggingDir.exists()) {
			FileUtil.ensureDir(Log.loggingDir);
		}

		FileUtil.ensureNotHidden(Log.loggingDir);

		commonSetup(formatter);

		// all handlers of the eye logger need to be at fine
		Logger log = Logger.getLogger("eye");
		Handler[] handlerList = log.getHandlers();
		for (Handler hnd : handlerList) {
			hnd.setLevel(Level.FINE);
		}

		// These asserts only run with assertions enabled and check that the Log facade still has a
		// handler after setup.
		assert Log.impl.getHandlers().size() > 0;

		// %u keeps processes sharing a directory on separate files and %g numbers the rotation;
		// 10000000 bytes across 10 files caps the folder at about 100 MB.
		try {
			// always put the files in a single folder, so they don't get lost!

			handler = new FileHandler(root + "/log_%u.%g.log", 10000000, 10);
			handler.setLevel(Level.FINE);

			handler.setFormatter(formatter);
			log.addHandler(handler);
		} catch (SecurityException e) {
			throw ExceptionUtil.wrap(e);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}

		assert Log.impl.getHandlers().size() > 0;

		try {
			// getCanonicalPath can throw IOException; that is logged as severe instead of aborting
			// a setup that has already succeeded.
			Log.info("Server side logging started in " + Log.loggingDir.getCanonicalPath());
		} catch (IOException e) {
			Log.severe(e);
		}
		configureGlobal();
		return log;
	}

	/**
	 * Gives loggers under the "org" name the same handler swap as "eye" and limits them to INFO
	 * and above.
	 */
	private static void configureGlobal() {
		Logger log = Logger.getLogger("org");
		configureLogger(log);
		log.setLevel(Level.INFO);

	}

	/**
	 * Each existing handler is flushed, file handlers are closed, and all are removed before the
	 * console handler is added, so repeated setup never stacks duplicate handlers. Removing inside
	 * the loop works because getHandlers returns an array copy.
	 */
	private static void configureLogger(Logger log) {
		log.setUseParentHandlers(false);
		for (Handler hnd : log.getHandlers()) {
			hnd.flush();
			if (hnd instanceof FileHandler) {
				hnd.close();
			}
			log.removeHandler(hnd);
		}
		if (PRINT_LOG_TO_CONSOLE) {
			log.addHandler(new StreamHandler(System.out, new ConsoleFormatter()) {
				@Override
				public synchronized void publish(LogRecord record) {

					super.publish(record);
					// StreamHandler buffers its output, so flushing after each record makes
					// console lines appear at once.
					flush();
				}
			});
		}
		assert Log.impl.getHandlers().size() > 0;
	}

}
