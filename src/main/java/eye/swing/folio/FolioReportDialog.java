/*
 * Concrete report dialog that loads the user's portfolio references on a PageWorker and displays
 * itself only once they arrive. It lists them in a list where entries can be removed, next to the
 * benchmark, custom-field, range and option panels. Removing an entry also removes it from refs,
 * so run and the random test use only the portfolios left.
 */
package eye.swing.folio;

import com.jidesoft.list.StyledListCellRenderer;

import eye.page.folio.FolioReportVodel;
import eye.page.stock.EyeRef;
import eye.service.integration.SimBrokerageService;
import eye.swing.PageWorker;
import eye.swing.SwingRenderingService;
import eye.swing.common.EyeList;
import eye.swing.widget.EyePanel;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

public class FolioReportDialog extends AbstractReportDialog<FolioReportVodel> {
	private EyeList listWidget;
	
	public FolioReportDialog(FolioReportVodel vodel) {
		super(vodel);
	}

	/**
	 * Displaying from done ensures refs is filled before createContent calls updateCurrent.
	 */
	public void open() {
		new PageWorker() {
			@Override
			protected void doInBackground() {
				refs = SimBrokerageService.get().getPortfolioData();
			}

			@Override
			protected void done() {
				FolioReportDialog.this.display();
			}
		};
	}

	public void updateCurrent() {
		// The model is built on the calling thread and installed on the event thread. Scrolling
		// targets the last entry, which is index -1 for an empty list.
		DefaultListModel model = new DefaultListModel();
		for (EyeRef ref : refs) {
			model.addElement(ref);
		}

		
		SwingRenderingService.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				listWidget.setModel(model);
				listWidget.setVisible(true);
				listWidget.ensureIndexIsVisible(model.getSize() - 1);
			}
		}, false);
	}

	@Override
	protected JComponent createContent() {
		// createListWidget must run first because updateCurrent uses listWidget. The calls also
		// fix the order in which panels are added to content.
		createListWidget();
		createBenchmarkPanel();
		JComponent custom = createCustomRefs();
		content.add(custom, new CC().newline().width("200:50%:800"));
		content.add(SwingRenderingService.get().ensureWidget(vodel.range));
		createOptionPanel();
		updateCurrent();
		return content;
	}
	
	protected void createListWidget() {
		listWidget = new EyeList<EyeRef>() {
			@Override
			protected void customize(StyledListCellRenderer render, EyeRef value,
					int index) {
				render.setText(value.recordLabel);
			}

			@Override
			protected void remove(EyeRef ref) {
				// The ref is removed from refs before the list model is rebuilt from it.
				refs.remove(ref);
				updateCurrent();
			}
		};

		EyePanel listPanel = new EyePanel(new JScrollPane(listWidget), "Run Report On");
		content.add(listPanel , new CC().width("200:50%:800"));
	}
	

}
