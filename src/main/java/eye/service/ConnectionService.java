/*
 * Base for services that exchange EyeRecords with a server as YAML. Subclasses implement get, put
 * and computeAddress, and init stores the computed address that getAddress returns. The flavor is
 * worked out lazily from the local host name unless readying the HTTP connection or setFlavor sets
 * it first. The static YAML helpers are synchronized on the class.
 */
package eye.service;

import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeYaml;
import eye.transfer.HttpConnectionService;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

public abstract class ConnectionService extends EyeService {
	private String address;
	private Flavor flavor;

	public ConnectionService() {
		globalService  = true;
	}

	public static synchronized String dumpYaml(EyeRecord record) {
		try {
			return getYaml().dumpRecord(record);
		} catch (Throwable e) {
			String s = "While dumping ";
			// If pretty-printing the record also fails, that failure is ignored, so the original
			// exception stays the cause.
			try {
				s+=record.toPrettyString();
			} catch (Throwable te) {
			}
			throw new RuntimeException(s, e);
		}				
	}
	
	public static ConnectionService get() {
		return ServiceEnv.get().ensureConnectionService();
	}

	public static EyeYaml getYaml() {
		// A fresh EyeYaml is built on each call.
		return new EyeYaml();
	}

	public static synchronized EyeTable loadTable(String yamlString) {
		return (EyeTable) loadYaml(yamlString).singleResult();
	}

	public static synchronized EyeRecord loadYaml(String yamlString) {
		return getYaml().loadRecord(yamlString);
	}

	private static Flavor calcFlavor() {
		String hostName  = null;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw ExceptionUtil.wrap(e);
		}
		// The checks run in order, so a host name containing both "test" and "alpha" is classed as
		// testing. Beta is never chosen here.
		if (StringUtil.containsAny(hostName, new String[] {"devbox-a.example", "devbox-b.example", "devbox-c.example", "devbox-d.example", "devbox-e.example"})) {
			return Flavor.localhost;
		}
		if (hostName.contains("test")) {
			return Flavor.testing;
		}
		if (hostName.contains("alpha")) {
			return Flavor.alpha;
		}
		return Flavor.prod;
	}

	public abstract EyeRecord get(String action, Map<String, String> keyValues) ;

	public final String getAddress() {
		assert address != null;
		return address;
	}

	public AuthService getAuthService() {
		return AuthService.get();
	}

	public Flavor getFlavor() {
		if (flavor==null) {
			HttpConnectionService.get().ready();
			if (flavor==null) { // readying the connection may already have set it
				flavor = calcFlavor();
			}
		}
		return flavor;
	}

	public String getPassword() {
		return getAuthService().getPassword();
	}

	public String getUserName() {
		return getAuthService().getUserName();
	}

	public boolean isLocalHost() {
		return getFlavor() == Flavor.localhost;
	}

	/** treat null as prod */
	public boolean isProd() {
		// The field is read directly, without triggering getFlavor, so a flavor not yet computed
		// counts as prod.
		return flavor == null || flavor== Flavor.prod;
	}

	public final EyeRecord put(String action, EyeRecord eyeRecord,  Map<String, String> params) {
		String yaml = eyeRecord.toYaml();
		// A record that formats to empty YAML is rejected before anything is sent.
		if (StringUtil.isEmpty(yaml)) {
			throw new IllegalStateException("Why did our record have no contents when formatted?");
		}
		return put(action, yaml, params);
	}

	/** record formatted as Yaml */
	public abstract EyeRecord put(String action, String yaml, Map<String, String> params);

	public void resetFlavor(Flavor flavor) {
		setFlavor(flavor);
		// The address is recomputed after the flavor change.
		address = computeAddress();
	}

	public void setFlavor(Flavor flavor) {
		this.flavor = flavor;
	}
	protected String computeAddress() {
		// Subclasses must override this, because init calls it and the default throws.
		throw new IllegalStateException("Must have an address configured");
	}
	protected void init() {
		address = computeAddress();
		assert address != null;
	}

	public enum Flavor { testing, beta, alpha, localhost, prod };
	
}
