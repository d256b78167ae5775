package eye.swing;

import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.vodel.service.MockRenderingService;
import eye.vodel.service.RenderingService;

import javax.swing.SwingUtilities;

/**
 * Work for the background: execute() runs doInBackground() on the services' executor, then done()
 * on the Swing event thread; a failure goes to the uncaught-exception handler and done() is skipped.
 * Without a rendering service or with MockRenderingService both run at once on the caller's
 * thread, and a failure is thrown.
 */
public abstract class EyeWorker {

	/** Whether workers run on the caller's thread. */
	private static boolean isInline() {
		RenderingService rendering = ServiceUtil.getServiceIfStarted(RenderingService.class);
		return rendering == null || rendering instanceof MockRenderingService;
	}

	public void execute() {
		if (isInline()) {
			doInBackground();
			done();
			return;
		}
		ServiceEnv.executor.execute(() -> {
			doInBackground();
			SwingUtilities.invokeLater(this::done);
		});
	}

	protected abstract void doInBackground();

	protected void done() {
	}
}
