package eye.service;

import eye.util.ExceptionUtil;
import eye.util.TypedMap;
import eye.util.logging.Log;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The services of one environment (local ones in services, process-wide ones in globalServices),
 * and the reports that go to its rendering service or else to the log.
 */
public class ServiceEnv {

	/** the connection service made when none is registered, found by name to keep eye.client out */
	private static final String DEFAULT_CONNECTION = "eye.client.connection.ClientConnectionService";

	public static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

	/** when set, get() answers through it instead of the current env */
	public static volatile Callable<ServiceEnv> getter;

	public static TypedMap<EyeService> globalServices = new TypedMap<EyeService>();

	private static volatile ServiceEnv current;

	public TypedMap<EyeService> services = new TypedMap<EyeService>();

	public boolean suppressNextWaitCheck;

	/** goes to the administrators: logged, so that the client's remote log sends it on */
	public static void adminReport(String s) {
		Log.warning(s);
	}

	public static void adminReport(Throwable e) {
		Log.severe(e);
	}

	public static void emergencyReport(Object s) {
		EyeService renderer = getRenderer();
		if (renderer == null) {
			Log.warning(s + "");
		} else {
			renderer.report(s + "");
		}
	}

	public static ServiceEnv get() {
		Callable<ServiceEnv> g = getter;
		if (g == null) {
			return current;
		}
		try {
			return g.call();
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** the current env, ignoring the getter */
	public static ServiceEnv getServiceEnv() {
		return current;
	}

	public static void report(String s) {
		EyeService renderer = getRenderer();
		if (renderer == null) {
			Log.info(s);
		} else {
			renderer.report(s);
		}
	}

	public static void report(Throwable e) {
		EyeService renderer = getRenderer();
		if (renderer == null) {
			Log.warning(e);
		} else {
			renderer.report(e);
		}
	}

	public static void setEnv(ServiceEnv env) {
		current = env;
	}

	private static EyeService getRenderer() {
		ServiceEnv env = get();
		if (env == null) {
			return null;
		}
		EyeService renderer = env.lookup("RenderingService");
		return renderer != null && renderer.isStarting() ? renderer : null;
	}

	/** key=value header fields of a log line */
	public void addToLog(StringBuilder sb) {
		sb.append(" env=").append(getClass().getSimpleName());
		AuthService auth = getService(AuthService.class);
		if (auth != null && auth.getUserName() != null) {
			sb.append(" user=\"").append(auth.getUserName()).append("\"");
		}
	}

	/** closes the local services, each on its own so one failure still lets the others close */
	public void close() {
		for (EyeService service : services) {
			try {
				service.close();
			} catch (Throwable e) {
				Log.warning("While closing " + service.getName(), e);
			}
		}
		services.clear();
	}

	/** warns when a call that waits runs on the event thread */
	public void doNextWaitCheck() {
		if (EventQueue.isDispatchThread()) {
			Log.warning("Waiting on the event thread:" + ExceptionUtil.toString(new Throwable().getStackTrace()));
		}
	}

	public ConnectionService ensureConnectionService() {
		try {
			return (ConnectionService) require(ServiceUtil.getDefaultTypeName(ConnectionService.class), Class.forName(DEFAULT_CONNECTION));
		} catch (ClassNotFoundException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public <T extends EyeService> T getService(Class<T> c) {
		return (T) lookup(ServiceUtil.getDefaultTypeName(c));
	}

	public void putService(EyeService service) {
		(service.globalService ? globalServices : services).put(service.getName(), service);
	}

	public void removeService(EyeService service) {
		String name = service.getName();
		if (services.get(name) == service) {
			services.remove(name);
		}
		if (globalServices.get(name) == service) {
			globalServices.remove(name);
		}
	}

	/**
	 * The registered service of c's type name, started if it was not; a missing, closed or failed
	 * one is replaced by a new instance of c.
	 */
	public <T extends EyeService> T requireService(Class<T> c) {
		return (T) require(ServiceUtil.getDefaultTypeName(c), c);
	}

	private EyeService lookup(String name) {
		EyeService service = services.get(name);
		return service != null ? service : globalServices.get(name);
	}

	private EyeService require(String name, Class<?> c) {
		EyeService service;
		synchronized (ServiceEnv.class) {
			service = lookup(name);
			if (service == null || service.isClosed() || service.isErrorOnInit()) {
				try {
					service = (EyeService) c.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create " + c.getSimpleName(), e);
				}
				putService(service);
			}
		}
		if (!service.isStarting()) {
			service.start(this);
		}
		return service;
	}
}
