package eye.swing;

import javax.swing.SwingUtilities;

/**
 * Work queued on the Swing event thread when constructed; it runs after the events already
 * waiting there.
 */
public abstract class LazyAction implements Runnable {

	public LazyAction() {
		SwingUtilities.invokeLater(this);
	}
}
