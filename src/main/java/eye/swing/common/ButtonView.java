package eye.swing.common;

import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.vodel.common.screen.ButtonVodel;

import java.awt.event.ActionEvent;

/**
 * A button vodel as a Swing button: a press clicks the vodel.
 */
public class ButtonView extends AbstractView<ButtonVodel> {

	@Override
	public void display() {
		add(new EyeButton(vodel.getLabel()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				vodel.click();
			}
		});
	}
}
