package eye.util;

import eye.util.logging.Log;

/**
 * Times a task in steps and logs each step under the "timer" category.
 */
public class StopWatch {

	private final String name;
	private long start;
	private long lap;

	/**
	 * @param owner names the watch: a String itself, anything else by its class
	 * @param start whether to start timing at once
	 */
	public StopWatch(Object owner, boolean start) {
		name = owner instanceof String ? (String) owner : owner.getClass().getSimpleName();
		if (start) {
			start();
		}
	}

	public StopWatch(String name) {
		this(name, false);
	}

	public void report(String step) {
		report(step, false);
	}

	/**
	 * Logs the time since the last report (or the start) and since the start, e.g. "TickerService:
	 * Checked services in 12 ms (12 ms in all)".
	 *
	 * @param info log at INFO rather than CONFIG
	 */
	public void report(String step, boolean info) {
		long now = System.currentTimeMillis();
		String msg = name + ": " + step + " in " + (now - lap) + " ms (" + (now - start) + " ms in all)";
		lap = now;
		if (info) {
			Log.info(msg, "timer");
		} else {
			Log.config(msg, "timer");
		}
	}

	public void start() {
		start = lap = System.currentTimeMillis();
	}
}
