package eye.vodel.page;

import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.swing.PageWorker;
import eye.swing.SwingRenderingService;
import eye.transfer.EyeRecord;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.NumberUtil;
import eye.util.StopWatch;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.common.TableVodel;
import eye.vodel.service.DataService;
import eye.vodel.service.MockRenderingService;
import eye.vodel.service.RenderingService;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A page: the root vodel of a window. run() makes its Env, configures its services, builds its
 * vodels, loads its record (from the server controller named by dataPath) and renders it.
 */
public class PageVodel extends Vodel {

  /** How pages are drawn: in Swing windows, or only logged (MockRenderingService). */
  public enum Mode { swing, mock }

  /** The rendering every page uses: mock when headless. */
  public static Mode MODE = GraphicsEnvironment.isHeadless() ? Mode.mock : Mode.swing;

  /** The server controller of the page's records, e.g. "Course". */
  public String dataPath;
  /** The record the page loads (set beforehand to skip fetching it) or loaded. */
  public EyeRecord recordData;
  /** Viewing a record without the right to change it. */
  public boolean browsing;
  public StopWatch pageWatch;
  protected Env env;
  private long recordId;
  private boolean dirty;

  private static void waitFor(Future<?> future) {
    try {
      future.get();
    } catch (ExecutionException e) {
      throw ExceptionUtil.wrap(e.getCause());
    } catch (InterruptedException e) {
      throw new Interupt(e);
    }
  }

  /**
   * Runs after the first render: waits for toWaitOn off the rendering thread, then has the
   * rendering service update the page.
   */
  public void doFirstUpdate(Future toWaitOn) {
    new PageWorker() {
      @Override
      protected void doInBackground() {
        waitFor(toWaitOn);
      }

      @Override
      protected void done() {
        RenderingService.get().updatePage(true);
      }
    };
  }

  /** Every field vodel of the page, depth first. */
  public List<FieldVodel<?>> getFields() {
    List<FieldVodel<?>> fields = new ArrayList<FieldVodel<?>>();
    addFields(this, fields);
    return fields;
  }

  /** Columns that the page's tables do not show; subclasses add to the list. */
  public List<String> getHiddenColumns() {
    return new ArrayList<String>();
  }

  @Override
  public PageVodel getPage() {
    return this;
  }

  /** The id of the page's record, 0 for a new record. */
  public long getRecordId() {
    return recordId;
  }

  /** Has changes that are not saved. */
  public boolean isDirty() {
    return dirty;
  }

  @Override
  public boolean isLive() {
    return env != null && !env.isClosed();
  }

  public boolean isNewRecord() {
    return recordId <= 0;
  }

  /** A new page of the same class for the same record. */
  public PageVodel newInstance() {
    PageVodel page;
    try {
      page = getClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw ExceptionUtil.wrap(e);
    }
    page.recordId = recordId;
    page.browsing = browsing;
    return page;
  }

  /** Called once a saved record is loaded into the page. */
  public void onLoadRecord() {
  }

  /** Closes this page and runs a fresh one for the same record in its place. */
  public void reload() {
    PageVodel page = newInstance();
    env.close();
    page.run();
  }

  /**
   * Makes the page's Env current, configures it, builds the vodels, then loads the record in the
   * background and renders the page once it is in. With MockRenderingService all of it runs
   * before run() returns.
   */
  public void run() {
    pageWatch = new StopWatch(this, true);
    env = new Env(this);
    ServiceEnv.setEnv(env);
    conf(env, MODE);
    if (Env.getDataService() == null)
      env.setDataService(new DataService());
    createScaffold();
    createVodel();
    for (FieldVodel<?> field : getFields())
      if (field instanceof TableVodel)
        ((TableVodel) field).normalize();
    pageWatch.report("Built", false);
    FutureTask<Object> loading = new FutureTask<Object>(this::loadData, null);
    new PageWorker() {
      @Override
      protected void doInBackground() {
        loading.run();
        waitFor(loading);
      }

      @Override
      protected void done() {
        RenderingService.get().renderPage();
        pageWatch.report("Rendered", false);
        doFirstUpdate(loading);
      }
    };
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  /** Names the dock layout the page opens with; the client has one layout, so nothing reads it. */
  public void setInitialDocks(String initialDocks) {
  }

  /** Marks data that no longer matches the page's settings; no view of this client shows it. */
  public void setOutOfDate(boolean outOfDate) {
  }

  /**
   * Loads a record into the page: its id and label, and each entry into the field of that name;
   * then onLoadRecord, or onNewRecord when the record has no id.
   */
  public void setRecord(EyeRecord record) {
    recordData = record;
    Object id = record.get("id");
    recordId = id == null ? 0 : NumberUtil.toLong(id);
    if (record.get("label") != null)
      setLabel(record.get("label").toString());
    setFields(record);
    if (isNewRecord())
      onNewRecord();
    else
      onLoadRecord();
  }

  /** Puts each entry of the record into the field of that name; other fields keep their values. */
  public void setFields(EyeRecord record) {
    for (FieldVodel<?> field : getFields())
      if (field.getName() != null && record.containsKey(field.getName()))
        field.setRecordValue(record.get(field.getName()));
  }

  public void setRecordId(long recordId) {
    this.recordId = recordId;
  }

  @Override
  public String toHandle() {
    return super.toHandle() + (isNewRecord() ? " new" : " #" + recordId);
  }

  /** Registers the page's services; the rendering service follows the mode. */
  protected void conf(Env env, Mode mode) {
    if (ServiceUtil.getServiceIfStarted(RenderingService.class) != null)
      return;
    RenderingService rendering = mode == Mode.mock ? new MockRenderingService() : new SwingRenderingService();
    env.putService(rendering);
    rendering.start(env);
  }

  /** Builds the page's frame of vodels. */
  protected void createScaffold() {
  }

  /** Builds the page's own vodels, after the scaffold. */
  protected void createVodel() {
  }

  /** Loads the record: the one already in recordData, else through the data service. */
  protected void loadData() {
    if (recordData != null)
      Env.getDataService().doLoad(recordData);
    else
      Env.getDataService().load();
  }

  /** Called when the page gets a new, unsaved record. */
  protected void onNewRecord() {
  }

  private static void addFields(Vodel vodel, List<FieldVodel<?>> fields) {
    for (Vodel child : vodel.getChildren()) {
      if (child instanceof FieldVodel)
        fields.add((FieldVodel<?>) child);
      addFields(child, fields);
    }
  }
}
