package eye.vodel.school;

import eye.vodel.Vodel;

/** The summary of a course page: the course's homeworks, with the actions of the viewer's role. */
public class CourseSummaryVodel extends Vodel {
  public final CourseHomeworksVodel homeworks;

  public CourseSummaryVodel(String label) {
    setName("summary");
    setLabel(label);
    homeworks = add(new CourseHomeworksVodel());
    homeworks.setLabel("Homeworks");
    homeworks.addActions();
  }
}
