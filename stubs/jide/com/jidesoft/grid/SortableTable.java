// Stand-in for the JIDE grids sortable table (the grid product is not served): a plain JTable that sorts on header clicks.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/** A table whose rows the user can sort by clicking a column header. */
public class SortableTable extends JTable {
	public SortableTable(TableModel model) {
		super(model);
		setAutoCreateRowSorter(true);
	}
}
