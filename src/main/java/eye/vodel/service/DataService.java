package eye.vodel.service;

import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.transfer.EyeRecord;
import eye.vodel.FieldVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads, updates and saves a page's record through the server controller named by the page's
 * dataPath: "<dataPath>/load", "/update" and "/save".
 */
public class DataService extends EyeService {
  protected PageVodel page;

  /** The current page's data service. */
  public static DataService get() {
    return Env.getDataService();
  }

  /** The page's record for a save: its id (unless new), label and each editable field but tables. */
  public EyeRecord createUpdateRecord() {
    EyeRecord record = new EyeRecord();
    if (!page.isNewRecord())
      record.set("id", page.getRecordId());
    record.set("label", page.getLabel());
    for (FieldVodel<?> field : page.getFields())
      if (field.getName() != null && !(field instanceof TableVodel) && !field.isReadOnly())
        record.set(field.getName(), field.getRecordValue());
    return record;
  }

  /** Fills the page from the record. */
  public void doLoad(EyeRecord record) {
    page.setRecord(record);
  }

  /**
   * Saves the record (all of the page's fields, or some of them) and returns the saved record; a
   * new record takes the id the server gave it.
   */
  public EyeRecord doSave(EyeRecord record) {
    EyeRecord saved = ConnectionService.get().put(page.dataPath + "/save", record, createArgs());
    if (page.isNewRecord() && saved.get("id") != null)
      page.setRecordId(saved.getId());
    return saved;
  }

  /** Fetches the page's record (none for a new page: the server makes one) and fills the page. */
  public void load() {
    doLoad(ConnectionService.get().get(page.dataPath + "/load", createArgs()));
  }

  /** Saves the whole page. */
  public void save() {
    doSave(createUpdateRecord());
    page.setDirty(false);
  }

  @Override
  public void start(ServiceEnv env) {
    page = ((Env) env).page;
    super.start(env);
  }

  /** Refreshes a saved page from the server, which sees the page's current fields. */
  public void update() {
    if (page.isNewRecord())
      return;
    page.setFields(ConnectionService.get().put(page.dataPath + "/update", createUpdateRecord(), createArgs()));
  }

  /** The params of every call: the record id unless the record is new. */
  protected Map<String, String> createArgs() {
    Map<String, String> args = new LinkedHashMap<String, String>();
    if (!page.isNewRecord())
      args.put("id", String.valueOf(page.getRecordId()));
    return args;
  }

  @Override
  protected void init() {
  }
}
