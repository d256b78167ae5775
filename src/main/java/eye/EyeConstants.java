package eye;

/**
 * Program-wide constants and the client's folders.
 */
public class EyeConstants {

	/**
	 * The program version; stored values written by another version are dropped.
	 */
	public static final String VERSION = "1.0.0";

	/**
	 * The choice of no column, e.g. no highlight column in a scatter chart.
	 */
	public static final String UNUSED = "Unused";

	/**
	 * The client's folder: the system property eye.dir, by default ".eye" in the user's home.
	 */
	public static String getEqDir() {
		return System.getProperty("eye.dir", System.getProperty("user.home") + "/.eye");
	}

	/**
	 * The "logs" folder in the client's folder, ending with a slash.
	 */
	public static String getLoggingDir() {
		return getEqDir() + "/logs/";
	}
}
