/*
 * Builds the course page: a table of enrolled students with a remove action, a per-student grade
 * table, a portfolio table that opens a student's portfolio for a date range, a course report,
 * date and key fields, and a default outlawed-stocks reference. conf installs a CourseDataService
 * in the Env, which the data service's get() and the handlers here rely on. The browsing flag
 * makes the page read-only and never dirty. Changing the portfolio key refetches the portfolio
 * overview, and picking a portfolio row opens a PortfolioPage in professor view.
 */
package eye.vodel.school;

import eye.page.folio.CourseReportVodel;
import eye.page.folio.PortfolioPage;
import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.service.integration.SimBrokerageService;
import eye.swing.PageWorker;
import eye.swing.Sizes;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.util.HtmlUtil;
import eye.util.LinkedEyeMap;
import eye.util.NumberUtil;
import eye.vodel.FieldVodel;
import eye.vodel.VodelUtil;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.event.ClickVodelEvent;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.util.Date;
import java.util.Set;

import javax.swing.JOptionPane;

/** A report on a course, and associated homeworks */
public class CoursePage extends HasAccountPage<CourseSummaryVodel> {
  /**
   * The page's widget is cast to this type when the Open Reset Dialog button is clicked, so a
   * widget must implement it for the dialog to open.
   */
  public static interface Widget { void resetHomeworks(); }
  
  public TableVodel students;
  public TableVodel studentHomeworks;
  public TableVodel portfolios;
  public DateBoxVodel startPortEval, endPortEval;
  public StringVodel folioKey;
  public CourseReportVodel courseReport; 
  public RefVodel defaultOutlawed;
  public ButtonVodel resetHomeworks;
  
  public CoursePage() {
    setName("Course");
    setType("Course");
    dataPath = "Course";
    setInitialDocks("Course");
  }
  
  @Override
  public EyeType getRecordType() {
    return EyeType.course;
  }
  
  /**
   * A browsing page is read-only, so it never reports unsaved changes.
   */
  public boolean isDirty() {
    if (browsing)
      return false;
    
    return super.isDirty();
  }
  
  @Override public void onLoadRecord() {
    super.onLoadRecord();
    if (browsing)
      setReadOnly(true);
  }
  
  @Override
  protected void conf(Env env, PageVodel.Mode mode) {
    super.conf(env, mode);
    // This must stay here: CourseDataService.get() casts the Env's data service, so every call
    // from this page depends on this instance.
    env.setDataService(new CourseDataService());
  }
  
  @Override
  protected CourseSummaryVodel createSummary() {
    return new CourseSummaryVodel("My Course");
  }
  
  @Override
  protected void createVodel() {
    super.createVodel();
    students = add(new TableVodel("student-table"));
    students.rowButtons.add(new ButtonVodel("remove student", new ClickVodelEvent.ClickVodelHandler() {
      public void onVodelClick(ClickVodelEvent event) {
        LinkedEyeMap map = students.getValue();
        if (map != null) {
          final String account = (String) map.require("owner");
          // Removing a student also deletes that student's current homeworks, so the removal waits
          // for an explicit yes; any other answer leaves things unchanged.
          if (JOptionPane.showConfirmDialog(eye.swing.S.root, "Remove student from course? All current homeworks will be deleted") == JOptionPane.YES_OPTION) { 
            new PageWorker() {
              @Override
              protected void doInBackground() {
                CourseDataService.get().removeStudent(account);
                // we need to reload the student list
                CourseDataService.get().update();             
              }
            };
          }
        }
      }
    }));
    
    studentHomeworks = add(new TableVodel("grade-table") {
      @Override
      public String getValueAsHtml() {
        LinkedEyeMap map = getValue();
        StringBuilder html = new StringBuilder();
        
        // The HTML card shows the student's label, the email, the last login when present, then
        // every key ending in grade whose value is not NaN; a map with label, email, quiz grade
        // 8.5 and exam grade NaN shows only quiz grade among the grades.
        html.append("<HTML><h2>" + map.require("label") + "</h2> <table width=100%>");
        HtmlUtil.emitRow("email", html, map.get("email"));

        Object lastLogin = map.get("last login");
        if (lastLogin != null)
          HtmlUtil.emitRow("last login", html, DateUtil.format(lastLogin));
        
        for (String key : (Set<String>) map.keySet()) {
          if (key.endsWith("grade")) {
            Double grade = (Double) map.get(key);
            if (!grade.isNaN())
              HtmlUtil.emitRow(key, html, grade);
          }
        }
        return html.toString();
      }
    });
    
    portfolios = add(new TableVodel("portfolios") {
      @Override
      public String getValueAsHtml() {
        return "Cannot evaluate student portfolios before setting Start Date";
      }
    });
    
    courseReport = add(new CourseReportVodel());
    
    
    startPortEval = add(new DateBoxVodel("meta-eval-start-date", null));
    startPortEval.setDefaultContent("<HTML><font color=red>Click to set");
    folioKey = add(new TextBoxVodel("meta-class-folio-key"));
    folioKey.labelPos = FieldVodel.LabelPos.West;
    folioKey.setInstructions("<HTML>Tradewise will prefer student portfolios containing this key");
    // A key the professor types picks the students' portfolios anew.
    folioKey.addValueChangeHandler(event -> {
      // Only user edits trigger the fetch, so values set by code do not send a request.
      if (event.originatedWithUser)
        new PageWorker() {
          EyeTable overview;

          @Override
          protected void doInBackground() {
            overview = CourseDataService.get().getPortfolios();
          }

          @Override
          protected void done() {
            portfolios.setRecordValue(overview);
          }
        };
    });
    
    portfolios.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {

      @Override
      public void onVodelChange(ValueChangeEvent event) {
        // An empty selection has nothing to open.
        if (portfolios.getValue() == null)
          return;
        
        SimBrokerageService.require();
        
        // Without a start date there is no evaluation range, so the selection is cleared and
        // nothing opens.
        if (startPortEval.getValue() == null) {
          portfolios.setValue(null, false);
          return;
        }
        
        PortfolioPage page = new PortfolioPage("Student Portfolio");
        LinkedEyeMap map = portfolios.getValue();
        
        long portfolioId = NumberUtil.toLong(map.require("id"));
        // Rows with an id of zero or less are ignored and stay selected.
        if (portfolioId > 0) {
          page.professor = true;
          page.requestedPort = portfolioId;
          page.requestedStart = startPortEval.getValue();
          page.requestedEnd = endPortEval.getValue();
          // With no Eval Date set, the range ends today, matching that field's Current Date
          // default text.
          if (page.requestedEnd == null)
            page.requestedEnd = DateUtil.getPureDate();
          
          portfolios.setValue(null, false);
          NavService.get().goForward(page);
                  
        }        
      }});
        
    startPortEval.labelPos = FieldVodel.LabelPos.West;
    startPortEval.setLocal(false);
    
    endPortEval = add(new DateBoxVodel("meta-eval-end-date", null));
    endPortEval.setDefaultContent("<HTML> Current Date");

    

    // All three labels get the same header prefix, built from a width of 100 scaled by Sizes.
    startPortEval.setLabel(Sizes.getTableHTMLHeader(Sizes.scale(100)) + "Start Date:");
    endPortEval.labelPos = FieldVodel.LabelPos.West;
    endPortEval.setLabel(Sizes.getTableHTMLHeader(Sizes.scale(100)) + "Eval Date:");
    folioKey.setLabel(Sizes.getTableHTMLHeader(Sizes.scale(100)) + "Portfolio Key:");
    defaultOutlawed = add(new RefVodel("defaultOutlawed", EyeType.pickFilter));
    defaultOutlawed.setLabel("Default Outlawed Stocks");
    defaultOutlawed.setDefaultContent("Allow All");
    // These four fields are registered for lazy save together, so a field added here later needs
    // the same call to be saved this way.
    VodelUtil.addLazySave(startPortEval, endPortEval, defaultOutlawed, folioKey);
    // The instructions tell the professor to use a system outlawed term, and that the default only
    // reaches portfolios created after enrollment.
    defaultOutlawed.setInstructions("<HTML>Set the default outlawed stocks for portfolios created by students. <br> <br><b color='red'> You must use a"
      + " system outlawed term, not one from your own account!</b> <br>Please contact support@tradewise.example if you want an outlawed term that is not currently"
      + " available for your students. <br/> <br/>Any stock that matches the outlawed filter cannot be bought. You can use plotted variables to explain why a"
      + " stock was outlawed.  <br> <br> <b>Note:</b> Will only apply to portfolios created AFTER the student is enrolled in the class.  ");
    
    resetHomeworks = new ButtonVodel("Open Reset Dialog");
    studentHomeworks.rowButtons.add(resetHomeworks);
    resetHomeworks.addClickVodelHandler(new ClickVodelEvent.ClickVodelHandler() {
      @Override
      public void onVodelClick(ClickVodelEvent event) {
        // The page's widget may be absent, in which case the click does nothing; otherwise the
        // dialog is opened on the rendering thread.
        Widget widget = (Widget) getWidget();
        if (widget != null)
         RenderingService.get().runOnRenderingThread(() -> widget.resetHomeworks());
      } });
  }
  
  @Override
  protected void onNewRecord() {
    super.onNewRecord();
    // A new course's evaluation start defaults to now, so selecting a portfolio row is not cleared
    // for lack of a start date.
    startPortEval.setValue(new Date(), false);
  }
}
