package eye.swing.table;

import com.jidesoft.grid.SortableTable;

import eye.swing.EyeButton;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTableModel;
import eye.util.LinkedEyeMap;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RowFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.miginfocom.layout.CC;

/**
 * Shows an EyeTableModel in a sortable table without its hidden columns (they stay in the model
 * and in getRowAsMap). Rows named in fixedRows (by their "label", else their first column) sit in
 * a table above that sorting leaves alone.
 */
public class EyeTableWidget extends JPanel {
	private final EyeTableModel model;
	private final List<String> hidden;
	private final SortableTable table;
	private SortableTable fixed, clicked;
	private MigPanel buttons;

	public EyeTableWidget(EyeTableModel model, List<String> hidden, String title, String[] fixedRows) {
		super(new BorderLayout());
		this.model = model;
		this.hidden = hidden;
		table = createTable();
		clicked = table;
		add(new JScrollPane(table), BorderLayout.CENTER);
		if (fixedRows.length > 0) {
			List<String> names = Arrays.asList(fixedRows);
			RowFilter<EyeTableModel, Integer> isFixed = new RowFilter<EyeTableModel, Integer>() {
				@Override
				public boolean include(Entry<? extends EyeTableModel, ? extends Integer> entry) {
					int col = Math.max(0, model.getTable().findColumn("label"));
					return names.contains(String.valueOf(model.getValueAt(entry.getIdentifier(), col)));
				}
			};
			fixed = createTable();
			fixed.setAutoCreateColumnsFromModel(false);
			fixed.setColumnModel(table.getColumnModel());
			fixed.setTableHeader(null);
			((TableRowSorter<EyeTableModel>) fixed.getRowSorter()).setRowFilter(isFixed);
			((TableRowSorter<EyeTableModel>) table.getRowSorter()).setRowFilter(RowFilter.notFilter(isFixed));
			add(fixed, BorderLayout.NORTH);
		}
		if (title != null) {
			setBorder(BorderFactory.createTitledBorder(title));
		}
	}

	/**
	 * Adds a button to the bar under the table and returns it.
	 */
	public EyeButton addButton(EyeButton button, CC cc) {
		if (buttons == null) {
			buttons = new MigPanel();
			add(buttons, BorderLayout.SOUTH);
		}
		buttons.add(button, cc);
		return button;
	}

	public void addMouseListenerToBody(MouseListener listener) {
		table.addMouseListener(listener);
		if (fixed != null) {
			fixed.addMouseListener(listener);
		}
	}

	/**
	 * The values of every column, hidden ones too, of a row of the table last clicked (given as
	 * shown, i.e. after sorting).
	 */
	public LinkedEyeMap<Object> getRowAsMap(int row) {
		int modelRow = clicked.convertRowIndexToModel(row);
		LinkedEyeMap<Object> map = new LinkedEyeMap<Object>();
		for (String col : model.getTable().getColumnNames()) {
			map.put(col, model.getValueAt(modelRow, col));
		}
		return map;
	}

	/**
	 * The table that the mouse event happened on; getRowAsMap then reads its rows.
	 */
	public SortableTable getTableFor(MouseEvent e) {
		clicked = e.getSource() == fixed ? fixed : table;
		return clicked;
	}

	/**
	 * Selects a row of the model and scrolls to it; rows that are filtered out are ignored.
	 */
	public void setSelectedRow(int modelRow) {
		if (modelRow >= model.getRowCount()) {
			return;
		}
		int row = table.convertRowIndexToView(modelRow);
		if (row >= 0) {
			table.setRowSelectionInterval(row, row);
			table.scrollRectToVisible(table.getCellRect(row, 0, true));
		}
	}

	/**
	 * A table whose columns are named by their column and drawn by an EyeCellRenderer; hidden
	 * columns are taken out again whenever the model's columns change.
	 */
	private SortableTable createTable() {
		return new SortableTable(model) {
			@Override
			public void createDefaultColumnsFromModel() {
				super.createDefaultColumnsFromModel();
				setUpColumns(this);
			}
		};
	}

	private void setUpColumns(SortableTable t) {
		EyeCellRenderer renderer = new EyeCellRenderer();
		for (TableColumn c : Collections.list(t.getColumnModel().getColumns())) {
			String name = model.getColumnName(c.getModelIndex());
			if (hidden.contains(name)) {
				t.removeColumn(c);
			} else {
				c.setIdentifier(name);
				c.setCellRenderer(renderer);
			}
		}
	}
}
