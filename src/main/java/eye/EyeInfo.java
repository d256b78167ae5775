package eye;

import java.io.IOException;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Facts about the running build.
 */
public class EyeInfo {

	/**
	 * When this build was made, e.g. "2024-05-01 14:03", read from the time of its compiled
	 * class; "unknown" when that cannot be read.
	 */
	public static String getTimeClock() {
		try {
			long time = EyeInfo.class.getResource("EyeInfo.class").openConnection().getLastModified();
			return time == 0 ? "unknown" : FastDateFormat.getInstance("yyyy-MM-dd HH:mm").format(time);
		} catch (IOException e) {
			return "unknown";
		}
	}
}
