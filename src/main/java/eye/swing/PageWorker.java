package eye.swing;

/**
 * An EyeWorker that starts itself when constructed; callers never call execute().
 */
public abstract class PageWorker extends EyeWorker {

	public PageWorker() {
		execute();
	}
}
