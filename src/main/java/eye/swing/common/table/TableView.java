/*
 * Shows a TableVodel's source table in an EyeTableWidget. It hides the default columns and any
 * column starting with an underscore, and ties row clicks to the vodel. display builds the widget
 * and adds a click listener when the vodel has row buttons or a row-selected action. It selects
 * the vodel's default row and registers a source listener that reselects it lazily after each
 * change while the vodel is live. A click copies the row into the vodel, lets an EyeCellRenderer
 * swallow it, follows homework references, then runs the row action or opens TablePopup.
 */
package eye.swing.common.table;

import com.google.common.collect.ArrayListMultimap;
import com.jidesoft.grid.SortableTable;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.common.ButtonView;
import eye.swing.table.EyeCellRenderer;
import eye.swing.table.EyeTableWidget;
import eye.swing.treemap.ResultPopup;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.util.LinkedEyeMap;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.collection.ArrayUtil;
import eye.vodel.common.TableVodel;
import eye.vodel.common.screen.ButtonVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import net.miginfocom.layout.CC;

public class TableView<T extends TableVodel> extends AbstractView<T> {
	public static boolean DEBUG = false;
	public EyeTableWidget tableWidget;
	public TablePopup userPopup;
	private TableModelListener sourceListener;

	@Override
	public void display() {
		this.setLayout(new BorderLayout());
		new StopWatch("eye table").start();

		List<String> hidden = new ArrayList<String>();
		List<String> cols = vodel.getSource().getTable().getColumnNames();
		// Names are split on single spaces, so subclasses return their hidden columns as one
		// space-separated string.
		HashSet<String> defaults = ArrayUtil.toSet(getDefaultHiddenColumns().split(
				" "));

		ArrayListMultimap<String, String> familyMap = ArrayListMultimap
				.create();

		// A column that is both a default and underscore-prefixed is added to hidden twice.
		for (String col : cols) {
			if (defaults.contains(col)) {
				hidden.add(col);
			}
			if (col.startsWith("_")) {
				hidden.add(col);
			}

			// Groups columns by the text before their last colon, so "price:1" and "price:2" both
			// go under "price".
			if (col.contains(":")) {
				String name = col.substring(0, col.lastIndexOf(":"));
				familyMap.put(name, col);
			}
		}

		vodel.getSource().setDisplayedChars("Company", 30);
		tableWidget = new EyeTableWidget(vodel.getSource(), hidden, null, vodel.getFixedRows());

		// DEBUG is static and is checked each time display runs, so setting it affects later
		// displays only.
		if (DEBUG) {
			tableWidget.addButton(new EyeButton("reload") {
				@Override
				public void actionPerformed(ActionEvent e) {
					doReload();
				}
			}, null);
		}

		add(tableWidget);

		userPopup = new TablePopup();

		if (vodel.rowButtons != null || vodel.rowSelectedAction != null) {
			tableWidget.addMouseListenerToBody(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					SortableTable table = tableWidget.getTableFor(e);
					int prow = table.getSelectedRow();
					if (prow >= 0) {
						LinkedEyeMap vals = tableWidget.getRowAsMap(prow);
						vodel.setValue(vals, false);
						prow = table.getSelectedRow();
						int col = table.getSelectedColumn();
						// With no selected column, a one-column table silently uses column 0.
						// Otherwise the case is reported to the admin and column 0 is still used.
						if (col == -1) {

							if (table.getColumnCount() == 1) {
								col = 0;
							} else {
								ServiceEnv
										.adminReport("How did row " + prow + " get a null column? Values are "
												+ vals);
								col = 0;
							}
						}
						TableColumn c = table.getColumnModel().getColumn(col);
						String key = (String) c.getIdentifier();

						EyeType type = vodel.getSource().getColumnType(key);

						if (c.getCellRenderer() instanceof EyeCellRenderer) {
							EyeCellRenderer renderer = (EyeCellRenderer) c.getCellRenderer();
							// A true result from the renderer ends the handling, so no navigation,
							// action or popup follows.
							boolean ignore = renderer.onAction(prow, col);
							if (ignore){
								return;
							}
						}

						if (type == EyeType.homework) {
							EyeRef ref = (EyeRef) table.getValueAt(prow, col);
							if (ref != null) {
								// Navigation failures are reported rather than thrown, so the row
								// action or popup below still runs.
								try {
									NavService.get().goForward(ref);
								} catch (Throwable t) {
									ServiceEnv.report(t);
								}
							}
						}
						// A row-selected action takes precedence, and the popup appears only when
						// usePopup is set, centred on the clicked cell.
						if (vodel.rowSelectedAction != null) {
							vodel.rowSelectedAction.run();
						} else {
							if (vodel.usePopup) {
								Rectangle r = table.getCellRect(prow, col, true);
								userPopup.show(table, r.x + r.width / 2,
										r.y + r.height / 2);
							}
						}
					}
				}
			});
		}

		updateAfterChange();

		vodel.getSource().addTableModelListener(sourceListener = new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// The update is deferred, and the vodel check skips it once the view is no longer
				// live.
				new LazyAction() {
					@Override
					public void run() {
						if (vodel != null && vodel.isLive()) {
							updateAfterChange();
						}
					}
				};
			}
		});

		new LazyAction() {
			@Override
			public void run() {
				refresh();
			}
		};
	}

	protected JComponent createPopupContents() {
		// returns null when there is no value to show
		MigPanel panel = new MigPanel();
		// The width-limited HTML body makes the JLabel wrap long messages at the scaled width.
		String msg = vodel.getValueAsHtml();
		if (StringUtil.hasContent(msg)) {
			panel.add(new JLabel("<HTML><body width=" + Sizes.scale(400) + "px>"
					+ msg), new CC().dockNorth());
		} else {
			return null;
		}

		return panel;
	}

	protected void doReload() {
		this.removeAll();
		// The listener must be removed first because display registers a new one; otherwise each
		// reload would add another.
		vodel.getSource().removeTableModelListener(sourceListener);
		display();
	}

	protected String getDefaultHiddenColumns() {
		return "id owner type";
	}

	private void updateAfterChange() {
		// -1 means the vodel has no default row, and the current selection is left alone.
		if (vodel.getDefaultSelectedRow() != -1) {
			tableWidget.setSelectedRow(vodel.getDefaultSelectedRow());
		}
	}

	private class TablePopup extends ResultPopup {

		JComponent content;

		@Override
		public void doBegin() {
			super.doBegin();

			// The old content is removed so that reopening the popup does not stack panels.
			if (content != null) {
				panel.remove(content);
			}

			content = createPopupContents();
			// An empty message hides the popup even when there are row buttons.
			if (content == null) {
				hide();
				return;
			}

			panel.add(content);

			if (vodel.rowButtons != null) {
				// Starting at 4 puts wrap on the first button and then on every fourth after it:
				// the 1st, 5th, 9th and so on.
				int counter = 4;
				for (ButtonVodel bv : vodel.rowButtons) {
					CC cc = new CC();
					if (counter >= 4) {
						cc.wrap();
						counter = 0;
					}
					counter++;
					ButtonView view = ensureWidget(bv);
					content.add(view, cc);
				}
			}
		}

		@Override
		public void init() {
			setColor(Color.gray);
		}

		@Override
		public boolean run() { // just close
			return false;
		}

	}

}
