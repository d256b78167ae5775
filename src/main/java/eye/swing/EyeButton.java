package eye.swing;

import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A button that is its own action listener: each use overrides actionPerformed.
 */
public abstract class EyeButton extends JButton implements ActionListener {

	public EyeButton(String text) {
		super(text);
		addActionListener(this);
	}

	/**
	 * Gives the button a raised bevel so it stands out inside popups.
	 */
	public EyeButton asRaised() {
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
				BorderFactory.createEmptyBorder(2, 6, 2, 6)));
		return this;
	}
}
