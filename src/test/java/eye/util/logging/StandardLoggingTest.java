/*
 * Sets up file logging in a temporary folder with console output off, writes messages through Log
 * at several levels and loggers, then reads back the first log file to check its line format. The
 * eye logger's handlers are flushed first so all lines are on disk.
 */
package eye.util.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandardLoggingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void standardSetupWritesKeyValueLines() throws Exception {
		LogConfig.PRINT_LOG_TO_CONSOLE = false;
		File root = new File(tmp.getRoot(), "logs");
		LogConfig.standardSetup(root.getPath());
		assertTrue(root.isDirectory());
		Log.info("action=buy shares=10");
		Log.warning("plain text, no pairs");
		Log.info("see http://host/q?a=1", "server");
		Log.config("hidden=1", "server");
		Log.warning("trouble", new IllegalStateException("broken"));
		for (Handler h : Logger.getLogger("eye").getHandlers()) {
			h.flush();
		}
		String log = Files.readString(new File(root, "log_0.0.log").toPath());
		assertTrue(log, log.contains("Server side logging started in " + root.getCanonicalPath()));
		// Text made of key=value pairs follows the level directly on the same line.
		assertTrue(log, log.contains(" level=INFO action=buy shares=10\n"));
		// Text without pairs goes after msg= on the next line; the a=1 inside a URL does not count
		// as a pair.
		assertTrue(log, log.contains(" level=WARNING msg=\nplain text, no pairs"));
		assertTrue(log, log.contains(" level=INFO msg=\nsee http://host/q?a=1"));
		assertTrue(log, log.contains("trouble") && log.contains("java.lang.IllegalStateException: broken\n\tat "));
		// server is set to INFO, so its CONFIG messages are dropped
		assertFalse(log, log.contains("hidden=1"));
	}
}
