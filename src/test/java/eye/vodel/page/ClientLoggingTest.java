package eye.vodel.page;

import static org.junit.Assert.*;

import eye.EyeConstants;
import eye.page.PagesFixture;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.util.logging.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import stubserver.StubServer;

public class ClientLoggingTest {

	@After
	public void tearDown() {
		PagesFixture.stop();
	}

	/** Files in the client's log folder; a WARNING reaches the server once, a repeat is suppressed. */
	@Test
	public void warningsGoToTheServerOnce() throws Exception {
		StubServer server = PagesFixture.start("stuart");
		// clears what earlier tests in this JVM set up, then runs setupForClient
		ClientLogging.clearClientLogs();
		// a second setup, as on a reload, keeps the file log going
		ClientLogging.setupForClient();
		assertEquals(new File(EyeConstants.getLoggingDir()), Log.loggingDir);
		assertTrue(new File(Log.loggingDir, "equities-lab.0.0.log").exists());
		ServiceEnv.setEnv(new ServiceEnv());
		ConnectionService.get();
		Log.warning("Portfolio 7 could not be priced");
		Log.warning("Portfolio 7 could not be priced");
		Log.info("Course 3 loaded");
		Log.warning("Course 3 has no students");
		List<Map<String, Object>> sent = null;
		for (int i = 0; i < 100; i++) {
			sent = server.getRemoteLog().stream().filter(r -> String.valueOf(r.get("clientError")).contains(" 3 ")
					|| String.valueOf(r.get("clientError")).contains(" 7 ")).collect(Collectors.toList());
			if (sent.size() >= 2)
				break;
			Thread.sleep(50);
		}
		assertEquals(2, sent.size());
		assertTrue(sent.get(0).get("clientError").toString().contains("Portfolio 7 could not be priced"));
		assertEquals("WARNING", sent.get(0).get("errorLevel"));
		assertEquals("stuart", sent.get(0).get("user"));
		assertTrue(sent.get(1).get("clientError").toString().contains("Course 3 has no students"));
		String file = new String(Files.readAllBytes(new File(Log.loggingDir, "equities-lab.0.0.log").toPath()));
		assertTrue(file, file.contains("Course 3 loaded"));
	}
}
