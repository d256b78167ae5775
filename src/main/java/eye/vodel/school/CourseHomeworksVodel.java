/*
 * Shows a course's homeworks as a read-only table whose row actions depend on the page's browsing
 * flag. When browsing, picking a row asks the server to start work on that homework in a
 * background worker, then opens a HomeworkFilterPage on the returned record. Otherwise each row
 * gets buttons to edit the homework, take it as the Stuart student, or delete it after a
 * confirmation. For browsing pages the default selection is the first homework still open.
 */
package eye.vodel.school;

import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.swing.EyeWorker;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.vodel.common.TableVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

public class CourseHomeworksVodel extends TableVodel {

  /** Opens the homework as the Stuart student */ 
  public static void gotoStuartStudent(long homeworkId) {
    HomeworkFilterPage page = new HomeworkFilterPage();
    page.setRecordId(homeworkId);
    page.fakeStudent = true;
    NavService.get().goForward(page);
  }
  
  
  
  public CourseHomeworksVodel() {
    super("homeworks");
    setReadOnly(true);
    if (((CoursePage) Env.getPage()).browsing)
      getSource().setDisplayedChars("description", 50);
    else
      getSource().setDisplayedChars("description", 80);
    getSource().setDisplayedChars("homework status", 15);
  }
  
  public void addActions() {
    if (isStudent()) {
      rowSelectedAction = new Runnable() {
        @Override
        public void run() {
          // The id is read when the row is selected, before the worker starts, so the background
          // call uses the row that was picked.
          final Number id = (Number) getValue().require("id");
              
          new EyeWorker() {
            EyeRecord record;
            @Override
            protected void doInBackground() {
              record = CourseDataService.get().workOnHomework(id);
            }

            // done runs after doInBackground, so record already holds the server's reply here, and
            // the page takes its record id from that reply.
            @Override
            protected void done() {
              PickFilterPage page = new HomeworkFilterPage();
              page.recordData = record;
              page.setRecordId(page.recordData.getId());
              NavService.get().goForward(page);
            }
            
          }.execute();
        }
      };
    }
    else {
      // Professor
      ButtonVodel edit = new ButtonVodel("Edit");
      edit.addClickVodelHandler(event -> {
          PickFilterPage page = new HomeworkFilterPage();
          page.setRecordId(((Number) getValue().require("id")).longValue());
          NavService.get().goForward(page);                      
        }
      );
      rowButtons.add(edit);
      ButtonVodel stuart = new ButtonVodel("Take as Stuart Student");
      stuart.addClickVodelHandler(event -> {
        gotoStuartStudent(((Number) getValue().require("id")).longValue());
      });
      rowButtons.add(stuart);

      if (!Env.getPage().browsing) {
        ButtonVodel deleteHomework = new ButtonVodel("Delete Homework");
        deleteHomework.addClickVodelHandler(event -> {
          String label = (String) getValue().require("label");
          if (RenderingService.get().ask("Are you sure you want to delete '"+label+"'? This action cannot be undone.")) {
            Number id = (Number) getValue().require("id");
            // The label is captured before the call so the report names the deleted homework, and
            // the course page is reloaded afterwards so its tables are read again.
            CourseDataService.get().deleteItem(EyeType.homework, id.longValue(), () -> {
              Env.report("Deleted "+label);
              ((CoursePage) Env.getPage()).reload();
            });
          }
        });
        rowButtons.add(deleteHomework);
      }
    }
    
    normalize();
  }
  
  @Override
  public int getDefaultSelectedRow() {
   if (isStudent())
     return getNextHomework();
   else
     return -1;
  }
  
  
  
  @Override
  public String[] getFixedRows() {
    return new String[0];
  }
  
  /**
   * Scans rows from the top and returns the first whose homework status is not started or in
   * process, or -1 if there is no such row or no source; for example, statuses graded, in process,
   * not started give row 1.
   */
  public int getNextHomework() {
    EyeTableModel table = getSource();
    if (table == null)
      return -1;
    value = getValue();
    for (int row=0; row < table.getRowCount(); row++) {
      String status = (String) table.getValueAt(row, "homework status");
      if (StringUtil.isIn(status, "not started", "in process"))
        return row;
    }
    return -1;
  }
  
  private boolean isStudent() {
    return Env.getPage().browsing;
  }
}
