package eye.service;

import eye.EyeConstants;
import eye.client.yaml.HasAccountDataService;
import eye.transfer.HttpRequestRegistry;
import eye.util.ExceptionUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.TypedMap;
import eye.util.logging.Log;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

public class ServiceUtil {

	public static boolean checkForErrorOnInit(Class<? extends EyeService> c) {
		// true if the service of the given class failed on init
		if (ServiceEnv.get() == null)
			return false;
		EyeService service = ServiceEnv.get().getService(c);
		if (service != null && service.isErrorOnInit()) {
			return true;
		}
		return false;
	}

	public static boolean checkWait() {
		if (ServiceEnv.get() == null) {
			return true;
		}
		// The suppress flag skips this one check and is reset; the result is always true.
		if (ServiceEnv.get().suppressNextWaitCheck) {
			ServiceEnv.get().suppressNextWaitCheck = false;
			return true;
		}

		ServiceEnv.get().doNextWaitCheck();

		return true;
	}

	/** 
	 * calls close if we have a Local Level ServiceEnv
	 * then clears the current env
	 */
	public static void clearEnv() {
		ServiceEnv env = ServiceEnv.get();
		if (env != null) {
			env.close();
		}
		ServiceEnv.setEnv(null);
	}
	
	public static void clearGlobalServices() {
		for (EyeService service: ServiceEnv.globalServices) {
			// Each close is isolated so one failure still lets the others close.
			try { 
				service.close();
			} catch (Throwable e) {
				ServiceEnv.report(e);	
			}
		}
		ServiceEnv.globalServices = new TypedMap<EyeService>();
		HttpRequestRegistry.clear();
		
		HasAccountDataService.CLIENT_UPDATE_ID=null;
	}

	public static void clearLocalServices() {
		TypedMap<EyeService> services = ServiceEnv.get().services;
		for (EyeService service: services) {
			// any throw signal and end env as well
			service.close();
		}
		// Reached only if every close returned normally.
		services.clear();
		
	}

	/** ensures the given service class is closed or starting, anything but started */
	public static void ensureClosed(Class<? extends EyeService> c) {
		EyeService service = ServiceEnv.get().getService(c);
		if (service != null) {
			// A closed service is left as is, and only one reporting isStarting is closed.
			if (service.isClosed()) 
				return;
			if (service.isStarting()) {
				service.close();		
			}
		} 
	}

	public static void ensureStarted(EyeService service) {
		if (service.isStarting()) 
			service.ready();
		else 
			service.start(ServiceEnv.get());
	}
	
	public static String getCat(Class<? extends EyeService> c) {
		return "services." + getDefaultTypeName(c);
	}
	
	/**
	 * Walks up superclasses whose names end in "Service" and stops at EyeService, a PageService
	 * name or an Abstract name. For example, MyQuoteService extends QuoteService extends
	 * EyeService gives "QuoteService". A class whose own name lacks the suffix keeps its simple
	 * name.
	 */
	public static String getDefaultTypeName(Class<? extends EyeService> c) { 
		assert c != null;
		Class temp = c;
		if (c.getName().endsWith("Service")) {
			assert temp != null;
			Class sp = temp.getSuperclass();
			while (!sp.equals(EyeService.class) && !sp.getName().endsWith("PageService") && !sp.getSimpleName().startsWith("Abstract") &&
					sp.getName().endsWith("Service")) {
				temp = sp;
				sp = temp.getSuperclass();
			}
		}

		return temp.getSimpleName();
	}

	/** get a running service, or null*/
    public static <Z extends EyeService> Z getServiceIfStarted(Class<? extends Z> c) {
    	if (ServiceEnv.get() == null) {
    		return null;
    		
    	}
        EyeService service = ServiceEnv.get().getService(c);
        // A service is returned only while isStarting is true.
        if (service == null || !service.isStarting())
            return null;
        return (Z) service;
    }

	public static Date getSystemDate(EyeService service, String key) {
        String value = service.getSystemKey(key);
        if (value != null) {
            // Stored as epoch milliseconds; a non-numeric value throws NumberFormatException.
            return new Date(Long.parseLong(value));
        }
        return null;
	}

	public static boolean hasEnv() {
		if (ServiceEnv.getter == null) {
			return ServiceEnv.getServiceEnv() != null;
		}
		// A getter that throws is treated as no env.
		try {
			return ServiceEnv.getter.call() != null;
		} catch (Exception e) {
			return false;
		}		
	}

	public static boolean isReady(Class<? extends EyeService> c) {
	    // check for null
	    if (ServiceEnv.get() == null) {
	        return false;
	    }
	    // look up by class
	    EyeService service = ServiceEnv.get().getService(c);
	    if (service == null || !service.isReady()) {
	        return false;
	    }
	    return true;
	}

	public static boolean isReady(EyeService service) {
		return !(service == null || !service.isReady());
	}


	/**
	 * This method checks if anything associated with the key came from a different version, as stored
	 * in the service's system keys.
	 * 
	 * The version is stored under "v-" + key.hashCode() as eye.EyeConstants.VERSION
	 * 
	 * If the stored version is empty, we assume the current version and store it
	 */
	public static boolean isSameVersion(EyeService service, String key) {
		// Only keys containing "equitieslab" are versioned; every other key always counts as the
		// same version.
		if (!key.contains("equitieslab")) {
			return true;
		}
		final String versionKey = "v-" + key.hashCode();
		String value = service.getSystemKey(versionKey);
		if (ObjectUtil.equals(value, EyeConstants.VERSION)) {
			// fine
			return true;
		}
		
		
		Log.info(service.getName() + " is invalidating key " + key + " due to incompatable versions. \n written in:"
				+ value + " current:" + EyeConstants.VERSION);
		// A missing or empty stored version is stamped with the current version and accepted, so
		// only a different non-empty version invalidates.
		if (StringUtil.isEmpty(value)) {
			Log.warning(key + " should have been updated with a version");
			updateVersion(service,key);
			
			return true;
		} else {
			// invalid: version does not match
			return false;
		}
	}


	public static <T extends EyeService> T replaceService(T service, boolean startNow) { 
		// Only a started existing service is removed before the new one is put.
		EyeService existing = getServiceIfStarted(service.getClass());
		
		if (existing != null) {
			ServiceEnv.get().removeService(existing);
		}
		ServiceEnv.get().putService(service);
		if (startNow) {
			// Lazy init is turned off so start runs now.
			service.useLazyInit = false;
			service.start(ServiceEnv.get());
		}
		return service;
	}

	/** requires a locally scoped service of the given class */
	public static <S extends EyeService> S reqService(Class<S> c) {
		return ServiceEnv.get().requireService(c);
	}


	public static <T extends EyeService> T requireService(Class<T> c) {
		ServiceEnv env = ServiceEnv.get();

		// With no current env, a global service found under the default type name is returned only
		// if it is ready.
		if (env == null) {
			String name = getDefaultTypeName(c);
			EyeService out = ServiceEnv.globalServices.get(name); 
			if (out != null && out.isReady()) {
				return (T) out;
			}
			throw new IllegalStateException("Sorry, you don't have a current environment, so cannot access " +c.getSimpleName());
		}
		EyeService out = env.requireService(c);
		
		
		// An instance from a reloaded class may not be assignable to c, so it is dropped and a
		// fresh one is requested.
		if (!c.isAssignableFrom(out.getClass())) {
			Log.warning("Classpath for " + c + " has changed, need a new instance");
			// dump the service such that a new one is started:  
			
			env.removeService(out);
			out = env.requireService(c);
		}
		return (T) out;
	}

	/**
	 * dumps any old work off the executor's queue and replaces it with a new executor
	 */
	public static void resetExecutor() { 
		try {
			System.out.println("start shutdown of running executor tasks: ");
			// shutdownNow interrupts running tasks and returns only queued ones that never
			// started, which are logged and discarded.
			List<Runnable> tasks = ServiceEnv.executor.shutdownNow();

			ServiceEnv.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
			System.out.println(tasks.size() + " tasked stopped");
			for (Runnable r: tasks) {
				System.out.println("Stopped " + r);
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static void setConfig(Class<? extends EyeService> c) {
		Log.setLevel(c, Level.CONFIG);
	}
	
	public static void setSystemDate(EyeService service, String key, Date date) {
        service.setSystemKey(key,  date.getTime() + "");
	}

	public static void suppressNextWaitCheck() {
		ServiceEnv.get().suppressNextWaitCheck = true;
	}
	
	public static void updateVersion(EyeService service, String key) {
		service.setSystemKey("v-"+key.hashCode(),EyeConstants.VERSION);
	}
}
