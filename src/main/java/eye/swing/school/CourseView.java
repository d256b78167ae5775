/*
 * Lays out the course page's widgets and resets a student's homeworks. display() shows either the
 * homework table alone in browsing mode or a row of settings over four tabs; resetHomeworks()
 * reads the row picked in the grade table, builds one check box per homework from its columns, and
 * on OK passes the ticked names to reset(), which calls the course service in a PageWorker and
 * reports the count it returns.
 */
package eye.swing.school;

import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.EyeDialog;
import eye.swing.PageWorker;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.util.LinkedEyeMap;
import eye.util.UserException;
import eye.vodel.Vodel;
import eye.vodel.school.CourseDataService;
import eye.vodel.school.CoursePage;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import net.miginfocom.layout.CC;

/**
 * The course page: for its professor the evaluation settings and the report button on top and the
 * homeworks, students, grades and portfolios as tabs; for a browsing student the homeworks alone.
 */
public class CourseView extends AbstractView<CoursePage> implements CoursePage.Widget {

	@Override
	public void display() {
		JComponent homeworks = ensureWidget(vodel.summary.homeworks);
		// Browsing returns early, so a browsing student sees none of the settings or tabs.
		if (vodel.browsing) {
			homeworks.setBorder(BorderFactory.createTitledBorder("Homeworks"));
			add(homeworks, BorderLayout.CENTER);
			return;
		}
		MigPanel settings = new MigPanel();
		for (Vodel field : new Vodel[] { vodel.startPortEval, vodel.endPortEval, vodel.folioKey, vodel.defaultOutlawed,
				vodel.courseReport }) {
			settings.add(ensureWidget(field), new CC().gapRight("20"));
		}
		add(settings, BorderLayout.NORTH);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Homeworks", homeworks);
		tabs.addTab("Students", ensureWidget(vodel.students));
		tabs.addTab("Grades", ensureWidget(vodel.studentHomeworks));
		tabs.addTab("Portfolios", ensureWidget(vodel.portfolios));
		add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Asks which homeworks of the student picked in the grade table to reset; the server drops the
	 * student's work on them and the page is updated.
	 */
	@Override
	public void resetHomeworks() {
		LinkedEyeMap<Object> student = vodel.studentHomeworks.getValue();
		// A null value means no row is picked; the UserException stops here before any dialog
		// opens.
		if (student == null) {
			throw new UserException("Pick a student in the grade table first", true);
		}
		List<JCheckBox> boxes = new ArrayList<JCheckBox>();
		for (String key : student.keySet()) {
			// Each homework appears in the row as a column named "<name> grade"; stripping the
			// suffix gives the name, e.g. "Week 1 grade" becomes "Week 1".
			if (key.endsWith(" grade")) {
				boxes.add(new JCheckBox(key.substring(0, key.length() - " grade".length())));
			}
		}
		new EyeDialog() {
			@Override
			protected JComponent createContent() {
				setTitle("Reset Homeworks");
				MigPanel panel = new MigPanel(MigPanel.layoutLC().wrapAfter(1));
				panel.add(new JLabel("<HTML>Reset the work of <b>" + student.get("label") + "</b> on:"));
				for (JCheckBox box : boxes) {
					panel.add(box);
				}
				return panel;
			}

			@Override
			protected boolean run() {
				List<String> homeworks = new ArrayList<String>();
				for (JCheckBox box : boxes) {
					if (box.isSelected()) {
						homeworks.add(box.getText());
					}
				}
				// The owner column names the student account for the server call; returning true
				// lets the dialog close while the reset goes on in the background.
				reset((String) student.require("owner"), student.get("label"), homeworks);
				return true;
			}
		}.display();
	}

	private void reset(String account, Object label, List<String> homeworks) {
		EyeRecord record = new EyeRecord();
		record.set("homeworks", homeworks);
		// The course id and student account travel as local args, while the homework names travel
		// in the record.
		long courseId = Env.getPage().getRecordId();
		new PageWorker() {
			EyeRecord reply;

			@Override
			protected void doInBackground() {
				CourseDataService data = CourseDataService.get();
				reply = data.doEagerAction("resetHomeworks", record,
						data.createLocalArgs("courseId", courseId, "studentAccount", account));
				data.update();
			}

			@Override
			protected void done() {
				// reply is filled in doInBackground; its "reset" value is the count shown, e.g.
				// "Reset 2 homeworks of" followed by the student's label.
				ServiceEnv.report("Reset " + reply.get("reset") + " homeworks of " + label);
			}
		};
	}
}
