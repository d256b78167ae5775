package eye.swing.treemap;

import eye.swing.widget.MigPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;

/**
 * A popup over a clicked result (a table row, a treemap cell): doBegin() fills panel before each
 * show, and a click on the popup (or a press of one of its buttons) runs run(), which closes it
 * unless it answers true.
 */
public abstract class ResultPopup {
	public MigPanel panel = new MigPanel();
	private final JPopupMenu popup = new JPopupMenu();
	private boolean initialized;
	private boolean hidden;

	public ResultPopup() {
		popup.add(panel);
		panel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!run()) {
					hide();
				}
			}
		});
	}

	/**
	 * Prepares panel for a show; calling hide() here cancels the show.
	 */
	public void doBegin() {
		hidden = false;
	}

	public void hide() {
		hidden = true;
		popup.setVisible(false);
	}

	/**
	 * Called once, before the first show.
	 */
	public void init() {
	}

	/**
	 * The popup's action when it is clicked; true keeps it open.
	 */
	public abstract boolean run();

	public void setColor(Color color) {
		panel.setBorder(BorderFactory.createLineBorder(color, 2));
	}

	/**
	 * A press of a button on the popup counts as a click on it.
	 */
	private void closeOnPress(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && ((AbstractButton) child).getClientProperty(this) == null) {
				((AbstractButton) child).putClientProperty(this, this);
				((AbstractButton) child).addActionListener(e -> {
					if (!run()) {
						hide();
					}
				});
			} else if (child instanceof Container) {
				closeOnPress((Container) child);
			}
		}
	}

	public void show(Component invoker, int x, int y) {
		if (!initialized) {
			initialized = true;
			init();
		}
		doBegin();
		if (hidden) {
			return;
		}
		closeOnPress(panel);
		popup.pack();
		popup.show(invoker, x, y);
	}
}
