package eye.swing.common;

import eye.swing.AbstractView;
import eye.vodel.FieldVodel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A field vodel as its label and its value; an editable field (not read only, and its vodel
 * parses text) turns into a text box when clicked and takes the typed value on Enter or when it
 * loses the focus.
 */
public class FieldView extends AbstractView<FieldVodel<Object>> {
	private final JLabel shown = new JLabel();
	private final JTextField editor = new JTextField(12);
	private final CardLayout cards = new CardLayout();
	private final JPanel value = new JPanel(cards);
	private boolean editable, editing;

	@Override
	public void display() {
		if (vodel.getLabel() != null) {
			add(new JLabel(vodel.getLabel()),
					vodel.labelPos == FieldVodel.LabelPos.West ? BorderLayout.WEST : BorderLayout.NORTH);
		}
		value.setOpaque(false);
		value.add(shown, "shown");
		value.add(editor, "editor");
		add(value, BorderLayout.CENTER);
		setToolTipText(vodel.getInstructions());
		editable = isEditable();
		if (editable) {
			shown.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			shown.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					edit();
					editor.requestFocusInWindow();
				}
			});
			editor.addActionListener(e -> commit());
			editor.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					commit();
				}
			});
		}
		refresh();
	}

	/**
	 * Shows the value, else the default content; an editable field with neither shows its text
	 * box.
	 */
	@Override
	public void refresh() {
		String text = vodel.formatValue();
		shown.setText(text.isEmpty() && vodel.getDefaultContent() != null ? vodel.getDefaultContent() : text);
		if (shown.getText().isEmpty()) {
			edit();
		} else if (!editing) {
			cards.show(value, "shown");
		}
		super.refresh();
	}

	/**
	 * Sets the typed value (empty text for none), unless the text is still the value's own; text
	 * the vodel cannot read throws, and the uncaught-exception handler reports it while the old
	 * value stays.
	 */
	private void commit() {
		if (!editing) {
			return;
		}
		String text = editor.getText().trim();
		try {
			if (!text.equals(vodel.formatValueForEdit().trim())) {
				vodel.setValue(text.isEmpty() ? null : vodel.parse(text), true);
			}
		} finally {
			editing = false;
			refresh();
		}
	}

	private void edit() {
		if (editable && !vodel.isReadOnly()) {
			editing = true;
			editor.setText(vodel.formatValueForEdit());
			cards.show(value, "editor");
		}
	}

	private boolean isEditable() {
		try {
			return vodel.getClass().getMethod("parse", String.class).getDeclaringClass() != FieldVodel.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
