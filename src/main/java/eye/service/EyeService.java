package eye.service;

import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.logging.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A service with a life cycle: start runs init once (on the first ready when useLazyInit), close
 * runs doClose once. Registered in a ServiceEnv, globally when globalService is set.
 */
public abstract class EyeService {

	/** system keys of all services, kept in memory for the life of the process */
	private static final Map<String, String> SYSTEM_KEYS = new ConcurrentHashMap<String, String>();

	/** when false, every service runs init on start, whatever its useLazyInit */
	public static boolean USE_LAZY_INIT = true;

	private final Object lifeLock = new Object();

	protected boolean globalService;
	protected boolean useLazyInit;

	private volatile boolean started;
	private volatile boolean closed;
	private volatile boolean initDone;
	private volatile Throwable initError;

	/** a closed service may no longer be used: throws an Interupt */
	public void checkForClose() {
		if (closed) {
			throw new Interupt(getName() + " has been closed");
		}
	}

	public void close() {
		synchronized (lifeLock) {
			if (closed) {
				return;
			}
			closed = true;
		}
		if (started) {
			doClose();
		}
	}

	public String getName() {
		return ServiceUtil.getDefaultTypeName(getClass());
	}

	public String getSystemKey(String key) {
		return SYSTEM_KEYS.get(getName() + "." + key);
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isCritical() {
		return false;
	}

	public boolean isErrorOnInit() {
		return initError != null;
	}

	public boolean isReady() {
		return initDone && !closed;
	}

	/** started and not closed, whether or not init has run */
	public boolean isStarting() {
		return started && !closed;
	}

	/**
	 * Starts the service if needed and runs init unless it already ran. A failed init is thrown
	 * again on every call; a closed service throws an Interupt.
	 */
	public <T extends EyeService> T ready() {
		if (!started) {
			start(ServiceEnv.get());
		}
		checkForClose();
		synchronized (this) {
			if (initError != null) {
				throw ExceptionUtil.wrap(initError);
			}
			if (!initDone) {
				try {
					init();
					initDone = true;
				} catch (Throwable e) {
					initError = e;
					throw ExceptionUtil.wrap(e);
				}
			}
		}
		return (T) this;
	}

	public Interupt report(Throwable e) {
		Log.warning(e);
		return e instanceof Interupt ? (Interupt) e : new Interupt(e);
	}

	public void report(CharSequence s) {
		Log.info(getName() + ": " + s);
	}

	public void setSystemKey(String key, String value) {
		if (value == null) {
			SYSTEM_KEYS.remove(getName() + "." + key);
		} else {
			SYSTEM_KEYS.put(getName() + "." + key, value);
		}
	}

	/** (re)starts a service that is not starting; init runs now unless lazy */
	public void start(ServiceEnv env) {
		synchronized (lifeLock) {
			if (isStarting()) {
				return;
			}
			started = true;
			closed = false;
			initDone = false;
			initError = null;
		}
		if (!useLazyInit || !USE_LAZY_INIT) {
			ready();
		}
	}

	protected void config(String msg) {
		Log.config(msg, getClass().getSimpleName());
	}

	protected void doClose() {
	}

	protected void fine(Supplier<String> msg) {
		Log.getLogger(getClass().getSimpleName()).fine(msg);
	}

	protected void info(String msg) {
		Log.info(msg, getClass().getSimpleName());
	}

	protected abstract void init();
}
