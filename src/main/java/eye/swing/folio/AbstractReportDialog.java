/*
 * Base dialog that collects report settings in a FolioReportVodel and asks the server for a
 * portfolio summary report, then opens its URL in a browser. Subclasses fill refs and lay out
 * content with the create* helpers. run reports on all refs, while the two test buttons replace
 * the vodel's folio list with one random ref or with the current page's account first.
 * launchReport builds the update record on the calling thread, then saves and posts it on an
 * EyeWorker and opens the returned URL in done.
 */
package eye.swing.folio;

import com.jidesoft.dialog.ButtonPanel;

import eye.client.yaml.HasAccountDataService;
import eye.page.folio.FolioReportVodel;
import eye.page.stock.EyeRef;
import eye.page.stock.HasAccountPage;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.RefListView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.util.UserException;
import eye.util.swing.BrowserUtil;
import eye.util.swing.EyeLabel;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

import org.apache.commons.lang3.RandomUtils;

public abstract class AbstractReportDialog<F extends FolioReportVodel> extends EyeDialog  {
	protected F vodel;
	/**
	 * Filled by subclasses; the test button and run both read it, so it must be set before either
	 * is used.
	 */
	protected ArrayList<EyeRef> refs;
	protected MigPanel content;

	
	public AbstractReportDialog(F vodel) {
		this.vodel = vodel;
		content = new MigPanel(MigPanel.layoutLC().minHeight(
				"400").minWidth("700"));	
		content.setUI(ColorService.editorUI.copy());
	}

	public ButtonPanel createButtonPanel() {
		ButtonPanel buttons =  super.createButtonPanel();
		
		EyeButton test = new EyeButton("Test Sample Row") {
			@Override
			public void actionPerformed(ActionEvent e) {
				int size = refs.size();
				// An empty selection ends with a UserException explaining that at least one
				// portfolio is needed.
				if (size == 0) {
					throw new UserException("Tests running your report on a single Portfolio. You must have at least one portfolio in your selection to test reports ", true);
				}
				ArrayList<EyeRef> tempList = new ArrayList<>();
				// The upper bound is exclusive, so with 3 refs the index is 0, 1 or 2.
				tempList.add(refs.get(RandomUtils.nextInt(0,size)));
				// The single-ref list stays in the vodel after the test; a later run resets it to
				// all refs.
				AbstractReportDialog.this.vodel.folios.setValue(tempList, true);				
				ServiceEnv.report("<HTML> Creating a sample report using only " + tempList.get(0).recordLabel + ". When the report is available we will launch in it your browser window.");
				launchReport();
			}
		};
		EyeButton current = new EyeButton("Test Current Portfolio") {
			@Override
			public void actionPerformed(ActionEvent e) {
				ArrayList<EyeRef> tempList = new ArrayList<>();
				// The cast requires the current page to be a HasAccountPage; any other page throws
				// ClassCastException.
				HasAccountPage page = (HasAccountPage)Env.getPage();
				EyeRef ref = new EyeRef(page);
				
				tempList.add(ref);
				AbstractReportDialog.this.vodel.folios.setValue(tempList, true);				
				ServiceEnv.report("<HTML> Creating a sample report using only " + tempList.get(0).recordLabel + ". When the report is available we will launch in it your browser window.");
				launchReport();				
			}};
				
		addAffirmButton(test);
		addAffirmButton(current );
		
		return buttons;
		
	}
	

	
	/**
	 * W is inferred from the assignment, so a widget of a different type fails with
	 * ClassCastException where the result is stored.
	 */
	public <W extends JComponent> W ensureWidget(Vodel vodel) {
		return SwingRenderingService.get().ensureWidget(vodel);
	}

	protected void createBenchmarkPanel() {
		EyePanel benchmarks = ensureWidget(vodel.benchmarks);
		JComponent pane = createBorderScrollPanel(benchmarks, "Benchmarks");
		// The width is MigLayout min:preferred:max, so the panel takes half the width between 200
		// and 800.
		content.add(pane , new CC().minHeight("150").width("200:50%:800"));
	}

	protected JComponent createCustomRefs() {
		RefListView listView = ensureWidget(vodel.customFields);
		listView.setUI(ColorService.editorUI.copy());
		JScrollPane pane = new JScrollPane(listView);
		
		EyePanel panel = new EyePanel(pane, "Custom Fields");
		EyeLabel label = new EyeLabel("<HTML><i>Add Formulas with plotted fields to include them in your report", Styles.Fonts.instructions);
		panel.add(label, BorderLayout.SOUTH);
		content.add(panel , new CC().minHeight("150").width("200:50%:800"));

		return panel;
	}
	protected JComponent createOptionPanel() {
		MigPanel templatePanel = new MigPanel(MigPanel.layoutLC().minHeight(
				"100").minWidth("400"));
		templatePanel.setBackground(Color.white);
		List options = vodel.folioOptions;
		for (int i = 0; i < options.size(); i++) {
			CC cc = new CC();
			// Starts a new row at indexes 0, 3, 6 and so on, laying the options out three per row.
			if (i % 3 == 0) {
				cc.newline();
			}
			JComponent comp = ensureWidget((Vodel) options.get(i));
			templatePanel.add(comp, cc);
		}

		JComponent optionPanel = createBorderScrollPanel(templatePanel, "Options");
		content.add(optionPanel , new CC().dockSouth().minHeight("120").minWidth("500"));
		// Returns the inner option panel, not the scroll wrapper added to content.
		return templatePanel;
	}

	protected void launchReport() {
		final EyeRecord er = HasAccountDataService.get().createUpdateRecord();

		// The record carries no strategy but does carry the client's connection address; report
		// metadata is added only when present.
		er.set("strategy", null);
		er.set("equities-lab-client-url", ConnectionService.get().getAddress());
		if (vodel.reportMetadata != null) {
			er.add(vodel.reportMetadata);
		}
		
		new EyeWorker() {
			String url;

			@Override
			protected void doInBackground() {
				// Saving and posting run off the event thread in that order, and the response must
				// hold a "url" entry.
				HasAccountDataService.get().doSave(er);
				EyeRecord response = ConnectionService.get().put(
						"PortfolioWorld/createSummaryReport", er, null);


				url = (String) response.require("url");
			}

			@Override
			protected void done() {
				// done runs after doInBackground, so url has been set by then when the request
				// succeeded.
				BrowserUtil.launch(url);
			}
		}.execute();
	}

	@Override
	protected boolean run() {
		vodel.folios.setValue(refs, true);
		ServiceEnv.report("<HTML> Generating reports can take a while.  When the report is available we will launch in it your browser window.");
		launchReport();
		return true;
	}	
 
}
