package eye.swing.widget;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel with a border layout; optionally one component in its center under a titled border.
 */
public class EyePanel extends JPanel {

	public EyePanel() {
		super(new BorderLayout());
	}

	public EyePanel(JComponent center, String title) {
		this();
		setBorder(BorderFactory.createTitledBorder(title));
		add(center, BorderLayout.CENTER);
	}
}
