/*
 * Exercises the ServiceUtil and ServiceEnv registry with small services whose Counting base counts
 * init and doClose calls, so tests can see how often a service starts and stops. Each test gets a
 * fresh ServiceEnv, and tearDown clears both the env and the global services, because globals
 * outlive any one env. The tests cover start-once and restart after close, lazy global versus
 * env-local services, replacement, remembered init failures, report routing, version keys, system
 * dates and executor reset.
 */
package eye.service;

import static org.junit.Assert.*;

import eye.EyeConstants;
import eye.util.Interupt;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceRegistryTest {

	public abstract static class Counting extends EyeService {
		int inits, closes;

		@Override
		protected void init() {
			inits++;
		}

		@Override
		protected void doClose() {
			closes++;
		}
	}

	public static class CountService extends Counting {
	}

	public static class LazyCountService extends Counting {
		/**
		 * Lazy init holds init back until ready is called, and a global service is shared across
		 * envs instead of living in one env's map.
		 */
		public LazyCountService() {
			useLazyInit = true;
			globalService = true;
		}
	}

	public abstract static class AbstractQuoteService extends Counting {
	}

	public static class MyQuoteService extends AbstractQuoteService {
	}

	public static class FailingService extends EyeService {
		@Override
		protected void init() {
			throw new IllegalStateException("no data");
		}
	}

	/** registered under the type name that ServiceEnv.report looks for */
	public static class RenderingService extends EyeService {
		/**
		 * The last text reported, so a test can see where ServiceEnv.report sent it.
		 */
		String last;

		@Override
		protected void init() {
		}

		@Override
		public void report(CharSequence s) {
			last = s.toString();
		}
	}

	@Before
	public void setUp() {
		ServiceEnv.setEnv(new ServiceEnv());
	}

	@After
	public void tearDown() {
		ServiceUtil.clearEnv();
		ServiceUtil.clearGlobalServices();
	}

	@Test
	public void requireStartsOnceAndCloseEndsIt() {
		// requireService creates, starts and registers the service; later lookups return the same
		// instance and init has run once.
		CountService s = ServiceUtil.requireService(CountService.class);
		assertTrue(s.isReady());
		assertSame(s, ServiceUtil.reqService(CountService.class));
		assertSame(s, ServiceUtil.getServiceIfStarted(CountService.class));
		assertEquals(1, s.inits);

		// After ensureClosed and a direct close, doClose has run exactly once and the service is
		// no longer found as started.
		ServiceUtil.ensureClosed(CountService.class);
		s.close();
		assertTrue(s.isClosed());
		assertEquals(1, s.closes);
		assertNull(ServiceUtil.getServiceIfStarted(CountService.class));
		try {
			// A closed service throws Interupt from ready instead of running.
			s.ready();
			fail("a closed service must not run");
		} catch (Interupt e) {
		}
		// Requiring it again builds a new instance rather than reviving the closed one.
		CountService fresh = ServiceUtil.requireService(CountService.class);
		assertNotSame(s, fresh);
		assertTrue(fresh.isReady());
	}

	@Test
	public void globalAndLocalServices() {
		LazyCountService global = ServiceUtil.requireService(LazyCountService.class);
		// A lazy service is starting but not ready; calling ready runs its init once.
		assertTrue(global.isStarting());
		assertFalse("lazy init waits for ready", global.isReady());
		assertSame(global, global.ready());
		assertEquals(1, global.inits);
		CountService local = ServiceUtil.requireService(CountService.class);
		// Local services are kept in the current env's services map under their default type name.
		// For MyQuoteService that name is its own simple name, not its abstract parent's.
		assertSame(local, ServiceEnv.get().services.get("CountService"));
		assertEquals("MyQuoteService", ServiceUtil.getDefaultTypeName(MyQuoteService.class));
		// Suppression covers a single checkWait call, which then resets the flag.
		ServiceUtil.suppressNextWaitCheck();
		ServiceUtil.checkWait();
		assertFalse("only the next check is skipped", ServiceEnv.get().suppressNextWaitCheck);

		// A new env keeps the same global instance but gets a new local one.
		ServiceEnv.setEnv(new ServiceEnv());
		assertSame(global, ServiceUtil.requireService(LazyCountService.class));
		assertNotSame(local, ServiceUtil.requireService(CountService.class));

		ServiceUtil.clearEnv();
		assertSame("a ready global is found without an env", global, ServiceUtil.requireService(LazyCountService.class));
		// Clearing globals closes each global service and empties the global map.
		ServiceUtil.clearGlobalServices();
		assertEquals(1, global.closes);
		assertEquals(0, ServiceEnv.globalServices.size());
	}

	@Test
	public void replaceServiceStartsTheNewOne() {
		LazyCountService old = ServiceUtil.requireService(LazyCountService.class);
		// With startNow true, replaceService runs init at once despite useLazyInit and takes over
		// later lookups, and it does not close the old instance.
		LazyCountService replacement = ServiceUtil.replaceService(new LazyCountService(), true);
		assertEquals("startNow overrides lazy init", 1, replacement.inits);
		assertSame(replacement, ServiceUtil.requireService(LazyCountService.class));
		assertEquals(0, old.closes);
	}

	@Test
	public void failedInitIsKeptUntilRequiredAgain() {
		// The init exception comes out of requireService unchanged.
		try {
			ServiceUtil.requireService(FailingService.class);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("no data", e.getMessage());
		}
		// The failed service stays registered with its error, so ready rethrows the same
		// exception.
		assertTrue(ServiceUtil.checkForErrorOnInit(FailingService.class));
		assertFalse(ServiceUtil.isReady(FailingService.class));
		FailingService failed = ServiceEnv.get().getService(FailingService.class);
		try {
			failed.ready();
			fail("the init error is thrown again");
		} catch (IllegalStateException e) {
			assertEquals("no data", e.getMessage());
		}
	}

	@Test
	public void reportsGoToTheRenderingService() {
		// ServiceEnv.report finds this service by its type name, and emergencyReport reaches it
		// too.
		RenderingService r = ServiceUtil.requireService(RenderingService.class);
		ServiceEnv.report("shown");
		assertEquals("shown", r.last);
		ServiceEnv.emergencyReport("urgent");
		assertEquals("urgent", r.last);
	}

	@Test
	public void versionKeysAndSystemDates() {
		CountService s = ServiceUtil.requireService(CountService.class);
		// A key with no stored stamp counts as the same version.
		assertTrue(ServiceUtil.isSameVersion(s, "other-key"));
		String key = "equitieslab-tickers";
		// Checking a key stamps EyeConstants.VERSION under the system key "v-" plus the key's
		// hashCode.
		assertTrue("an unstamped key is stamped and accepted", ServiceUtil.isSameVersion(s, key));
		assertEquals(EyeConstants.VERSION, s.getSystemKey("v-" + key.hashCode()));
		// A different stored version makes isSameVersion false until updateVersion restamps it.
		s.setSystemKey("v-" + key.hashCode(), "old-version");
		assertFalse(ServiceUtil.isSameVersion(s, key));
		ServiceUtil.updateVersion(s, key);
		assertTrue(ServiceUtil.isSameVersion(s, key));

		// A date round-trips through a named system key, and a name never set gives null.
		Date date = new Date(1_600_000_000_000L);
		ServiceUtil.setSystemDate(s, "loaded", date);
		assertEquals(date, ServiceUtil.getSystemDate(s, "loaded"));
		assertNull(ServiceUtil.getSystemDate(s, "never"));
	}

	@Test
	public void resetExecutorStopsRunningWork() throws Exception {
		// Starts a task that sleeps for a minute and waits until it runs. resetExecutor must then
		// shut the old pool down and interrupt the task, which counts down the second latch within
		// five seconds, and install a new executor.
		ThreadPoolExecutor old = ServiceEnv.executor;
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch interrupted = new CountDownLatch(1);
		old.execute(() -> {
			running.countDown();
			try {
				Thread.sleep(60_000);
			} catch (InterruptedException e) {
				interrupted.countDown();
			}
		});
		running.await();
		ServiceUtil.resetExecutor();
		assertTrue(old.isShutdown());
		assertTrue(interrupted.await(5, TimeUnit.SECONDS));
		assertNotSame(old, ServiceEnv.executor);
	}
}
