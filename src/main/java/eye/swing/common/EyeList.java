package eye.swing.common;

import com.jidesoft.list.StyledListCellRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * A list whose entries are drawn by customize() and that the user can remove entries from, with
 * the Delete key or the right-click menu.
 */
public abstract class EyeList<T> extends JList<T> {

	public EyeList() {
		setCellRenderer(new StyledListCellRenderer() {
			@Override
			@SuppressWarnings("unchecked")
			protected void customizeStyledLabel(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
				customize(this, (T) value, index);
			}

			/**
			 * Painted as a plain label: jide-oss paints styled text only where the JDK has the
			 * Windows look and feel class.
			 */
			@Override
			public void updateUI() {
				setUI((LabelUI) BasicLabelUI.createUI(this));
			}
		});
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove");
		getActionMap().put("remove", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeSelected();
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				if (SwingUtilities.isRightMouseButton(e) && index >= 0) {
					setSelectedIndex(index);
					JPopupMenu menu = new JPopupMenu();
					JMenuItem item = menu.add("Remove");
					item.addActionListener(a -> removeSelected());
					menu.show(EyeList.this, e.getX(), e.getY());
				}
			}
		});
	}

	protected abstract void customize(StyledListCellRenderer render, T value, int index);

	protected abstract void remove(T value);

	private void removeSelected() {
		T value = getSelectedValue();
		if (value != null)
			remove(value);
	}
}
