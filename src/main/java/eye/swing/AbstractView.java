package eye.swing;

import eye.swing.widget.EyePanel;
import eye.vodel.Vodel;
import eye.vodel.common.TableVodel;
import eye.vodel.event.VodelRefreshEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * A Swing view bound to its vodel (SwingRenderingService.ensureWidget sets vodel, then calls
 * display()). By default it lays out its vodel's children's widgets one under another.
 */
public abstract class AbstractView<T extends Vodel> extends EyePanel implements
		VodelRefreshEvent.VodelRefreshHandler {
	protected T vodel;

	/**
	 * Builds the view's components; the children of the vodel each get a row, tables under a
	 * titled border and growing with the view.
	 */
	public void display() {
		setLayout(new MigLayout("wrap 1, fillx, insets 6, aligny top", "[grow, fill]"));
		for (Vodel child : vodel.getChildren()) {
			JComponent widget = ensureWidget(child);
			CC cc = new CC();
			if (child instanceof TableVodel) {
				String title = child.getLabel() != null ? child.getLabel() : child.getName();
				widget.setBorder(BorderFactory.createTitledBorder(title));
				cc.grow().push();
			}
			add(widget, cc);
		}
	}

	public <W extends JComponent> W ensureWidget(Vodel child) {
		return SwingRenderingService.get().ensureWidget(child);
	}

	@Override
	public void onVodelRefresh(VodelRefreshEvent event) {
		refresh();
	}

	/**
	 * Shows the vodel's current state.
	 */
	public void refresh() {
		revalidate();
		repaint();
	}
}
