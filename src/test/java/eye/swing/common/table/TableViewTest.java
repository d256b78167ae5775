/*
 * Tests, without a display, the Swing table view that SwingRenderingService builds for a
 * TableVodel on a live page. setUp makes an anonymous PageVodel whose instance initializer
 * installs a fresh Env. It then registers and starts a rendering service and a NavService subclass
 * that records navigation in a static list, and tearDown clears the env and the global services.
 * Each test fills the vodel with a small homework table, works the SortableTable found inside the
 * view, and checks the selection, the row action, navigation and the row popup.
 */
package eye.swing.common.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.swing.JideSwingUtilities;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.swing.SwingRenderingService;
import eye.swing.common.ButtonView;
import eye.swing.treemap.ResultPopup;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.vodel.common.TableVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Headless: TableView made by SwingRenderingService for a table vodel of a live page. */
public class TableViewTest {
	/**
	 * Static so the nested nav service can add to it without a reference to the test; setUp
	 * empties it before each test.
	 */
	static final List<EyeRef> navigated = new ArrayList<EyeRef>();
	private PageVodel page;

	/** Records where a click would take the client. */
	public static class RecordingNavService extends NavService {
		@Override
		public void goForward(EyeRef ref) {
			navigated.add(ref);
		}
	}

	@Before
	public void setUp() {
		navigated.clear();
		page = new PageVodel() {
			{
				// Set in the initializer so that the page has its env before anything is added to
				// it and Env.get in setUp finds it.
				env = new Env(this);
				Env.setEnv(env);
			}
		};
		// Both services are registered in the page's env and started with it, so navigation the
		// view asks for reaches the recording subclass.
		for (EyeService service : new EyeService[] { new SwingRenderingService(), new RecordingNavService() }) {
			Env.get().putService(service);
			service.start(Env.get());
		}
	}

	@After
	public void tearDown() {
		ServiceUtil.clearEnv();
		ServiceUtil.clearGlobalServices();
	}

	private static EyeTable homeworks(String... labels) {
		EyeTable table = new EyeTable();
		table.setName("homeworks");
		for (String col : new String[] { "id", "owner", "type", "_rank", "label", "homework" })
			table.addColumn(col, col.equals("homework") ? EyeType.homework : null);
		// Row i gets id 300 + i, _rank i and a homework ref with the same id and label; row 0's
		// ref therefore has record id 300.
		for (int i = 0; i < labels.length; i++)
			table.addRow(300 + i, "paula", "homework", i, labels[i], new EyeRef(EyeType.homework, 300 + i, labels[i]));
		return table;
	}

	private TableView<TableVodel> show(TableVodel vodel, String... labels) {
		page.add(vodel);
		vodel.setRecordValue(homeworks(labels));
		// The record value is set only after the vodel has joined the page; ensureWidget then
		// returns the vodel's view.
		return SwingRenderingService.get().ensureWidget(vodel);
	}

	private static SortableTable tableOf(TableView<?> view) {
		return (SortableTable) JideSwingUtilities.getDescendantOfClass(SortableTable.class, view);
	}

	/** Selects the cell as the look and feel does on a press, then tells the view's listener. */
	private static void press(SortableTable table, int row, String column) {
		table.changeSelection(row, table.getColumnModel().getColumnIndex(column), false, false);
		MouseListener[] listeners = table.getMouseListeners();
		// The last registered mouse listener is taken to be the view's own. It is called directly,
		// after the selection has changed the way a real press would change it.
		listeners[listeners.length - 1].mousePressed(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false));
	}

	@Test
	public void rowClickSetsTheRowRunsTheActionAndFollowsHomeworks() throws Exception {
		TableVodel vodel = new TableVodel("homeworks");
		int[] runs = new int[1];
		vodel.rowSelectedAction = () -> runs[0]++;
		// Only label and homework show: id, owner and type are hidden by default, and _rank starts
		// with an underscore.
		SortableTable table = tableOf(show(vodel, "Value", "Momentum"));

		assertEquals("hidden: default columns and those starting with _", 2, table.getColumnCount());
		press(table, 1, "label");
		assertEquals("Momentum", vodel.getValue().get("label"));
		assertEquals("hidden columns still reach the vodel", "paula", vodel.getValue().get("owner"));
		assertEquals(1, runs[0]);
		assertTrue(navigated.isEmpty());

		// Pressing row 0's homework cell opens the ref with id 300 through the recording service,
		// then runs the row action a second time.
		press(table, 0, "homework");
		assertEquals(300L, navigated.get(0).recordId);
		assertEquals("the row action runs after the homework opens", 2, runs[0]);
	}

	@Test
	public void withoutRowActionThePopupShowsTheRowAndItsButtons() {
		TableVodel vodel = new TableVodel("homeworks");
		List<String> clicked = new ArrayList<String>();
		vodel.rowButtons.add(new ButtonVodel("Edit", e -> clicked.add("Edit " + vodel.getValue().get("label"))));
		vodel.rowButtons.add(new ButtonVodel("Delete", e -> clicked.add("Delete")));
		vodel.normalize();
		TableView<TableVodel> view = show(vodel, "Value", "Momentum");
		// Selecting row 1 through the vodel gives the popup a current row, and the Edit button
		// reads that row's label.
		vodel.setValue(view.tableWidget.getRowAsMap(1), true);

		ResultPopup popup = view.userPopup;
		// doBegin fills the popup panel; its first child holds the row at index 0 and then one
		// ButtonView per row button.
		popup.doBegin();
		Container content = (Container) popup.panel.getComponent(0);
		assertEquals("the row, then its buttons", 3, content.getComponentCount());
		((AbstractButton) ((ButtonView) content.getComponent(1)).getComponent(0)).doClick();
		// Index 1 is the first row button, Edit, and it sees the label of the selected row.
		assertEquals("[Edit Momentum]", clicked.toString());
	}

	@Test
	public void defaultSelectedRowAlsoAfterTheTableChanges() throws Exception {
		TableVodel vodel = new TableVodel("homeworks") {
			@Override
			public int getDefaultSelectedRow() {
				// Picks the last row, so row 1 is selected while there are two rows and row 2 once
				// there are three.
				return getSource().getRowCount() - 1;
			}
		};
		SortableTable table = tableOf(show(vodel, "Value", "Momentum"));
		assertEquals(1, table.getSelectedRow());

		// Replacing the table runs on the event thread; the empty second call waits for anything
		// the first one queued before the selection is read.
		SwingUtilities.invokeAndWait(() -> vodel.setRecordValue(homeworks("Value", "Momentum", "Sectors")));
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(2, table.getSelectedRow());
		assertEquals("columns stay hidden when the table is replaced", 2, table.getColumnCount());
	}
}
