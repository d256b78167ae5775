package eye.swing;

import eye.swing.widget.EyePanel;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * A modal dialog over the client's window: its content comes from createContent(); OK calls run()
 * and closes when that answers true, Cancel and Escape close it; cleanup() runs once it is closed.
 */
public abstract class EyeDialog extends StandardDialog {
	private ButtonPanel buttonPanel;

	public EyeDialog() {
		super(S.root, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				cleanup();
			}
		});
	}

	/**
	 * Adds a button beside OK; createButtonPanel must have run.
	 */
	public void addAffirmButton(EyeButton button) {
		buttonPanel.addButton(button, ButtonPanel.AFFIRMATIVE_BUTTON);
	}

	@Override
	public JComponent createBannerPanel() {
		return null;
	}

	@Override
	public ButtonPanel createButtonPanel() {
		buttonPanel = new ButtonPanel();
		EyeButton ok = new EyeButton("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (run()) {
					setDialogResult(RESULT_AFFIRMED);
					dispose();
				}
			}
		};
		AbstractAction cancel = new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				setDialogResult(RESULT_CANCELLED);
				dispose();
			}
		};
		buttonPanel.addButton(ok, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.addButton(new javax.swing.JButton(cancel), ButtonPanel.CANCEL_BUTTON);
		setDefaultCancelAction(cancel);
		getRootPane().setDefaultButton(ok);
		return buttonPanel;
	}

	/**
	 * The component under a titled border, scrolling when it does not fit.
	 */
	public JComponent createBorderScrollPanel(JComponent component, String title) {
		return new EyePanel(new JScrollPane(component), title);
	}

	@Override
	public JComponent createContentPanel() {
		return createContent();
	}

	/**
	 * Lays the dialog out, centers it on the client's window and shows it.
	 */
	public void display() {
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	protected void cleanup() {
	}

	protected abstract JComponent createContent();

	/**
	 * The dialog's action; true closes the dialog.
	 */
	protected abstract boolean run();
}
