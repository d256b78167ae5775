package eye.vodel;

import eye.swing.PageWorker;
import eye.transfer.EyeRecord;
import eye.vodel.page.PageVodel;
import eye.vodel.service.DataService;

/** Helpers for wiring vodels. */
public class VodelUtil {

  /**
   * Each field saves itself (its record id and value, in the background) when the user changes it
   * on a saved record, instead of waiting for the page's save; such changes do not make the page
   * dirty. The field then shows the value as saved.
   */
  public static void addLazySave(FieldVodel<?>... fields) {
    for (FieldVodel<?> field : fields) {
      field.lazySave = true;
      field.addValueChangeHandler(event -> {
        PageVodel page = field.getPage();
        if (!event.originatedWithUser || page == null || page.isNewRecord())
          return;
        EyeRecord record = new EyeRecord();
        record.set("id", page.getRecordId());
        record.set(field.getName(), field.getRecordValue());
        DataService data = DataService.get();
        new PageWorker() {
          EyeRecord saved;

          @Override
          protected void doInBackground() {
            saved = data.doSave(record);
          }

          @Override
          protected void done() {
            field.setRecordValue(saved.get(field.getName()));
          }
        };
      });
    }
  }
}
