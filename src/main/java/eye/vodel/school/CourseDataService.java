/*
 * Sends the course page's requests to the server. Most methods call doEagerAction with an action
 * name and local arguments, and several take the course id from the record of the page Env
 * currently holds, so they assume a CoursePage is showing. getPortfolios instead puts the student
 * table and the portfolio key straight to the PortfolioWorld course-overview endpoint.
 */
package eye.vodel.school;

import eye.client.yaml.HasAccountDataService;
import eye.service.ServiceEnv;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.vodel.page.Env;

public class CourseDataService extends HasAccountDataService<CoursePage> {

  /**
   * Casts whatever data service Env holds, so it only works after CoursePage.conf has installed a
   * CourseDataService.
   */
  public static CourseDataService get() {
    return (CourseDataService) Env.getDataService();
  }

  public EyeRecord create(String name) {
    return doEagerAction("createCourse", null, createLocalArgs("name", name));
  }

  public EyeTable getHomeworkGrades() {
    return (EyeTable) doEagerAction("getHomeworks", null, createLocalArgs("courseId", Env.getPage().getRecordId()))
      .require("grade-table");
  }

  public EyeTable getHomeworksForImport() {
    return (EyeTable) doEagerAction("getHomeworksForImport", null, null).require("listings");
  }

  /**
   * Sends the rows of the page's student table with the current portfolio key, and returns the
   * table found under course-overview in the reply.
   */
  public EyeTable getPortfolios() {
    CoursePage page = (CoursePage) Env.getPage();
    EyeTable owners = page.students.getSource().getTable();
    EyeRecord params = new EyeRecord();
    params.add(owners);
    params.set("meta-class-folio-key", page.folioKey.getValue());
    return (EyeTable) HttpConnectionService.get().put("PortfolioWorld/retrieveCourseOverview", 
      params, null).require("course-overview");
  }

  public EyeRecord importHomework(Long homeworkId) {
    CoursePage page = (CoursePage) Env.getPage();
    // A course that has not been saved yet is reported here, and nothing is sent, as it has no
    // record id to import into.
    if (page.isNewRecord()) {
      ServiceEnv.report("Must save a course before you can add homeworks to it");
      return null;
    }

    return doEagerAction("importHomework", null, createLocalArgs("homeworkId", homeworkId, "courseId", page.getRecordId()));
  }

  
  public void removeStudent(String account) {
    long courseId = Env.getPage().getRecordId();
    doEagerAction("removeMember", null, createLocalArgs("courseId", courseId, "studentAccount", account));    
  }
  public EyeRecord workOnHomework(Number homeworkId) {
    return doEagerAction("workOnHomework", null, createLocalArgs("homeworkId", homeworkId));
  }

}
