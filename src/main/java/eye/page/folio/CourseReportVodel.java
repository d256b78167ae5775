package eye.page.folio;

/**
 * The portfolio report of a course page.
 */
public class CourseReportVodel extends FolioReportVodel {

   public CourseReportVodel() {
      setName("courseReport");
      setLabel("Course Portfolio Report");
   }
}
