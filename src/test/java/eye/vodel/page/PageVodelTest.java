/*
 * Runs a page in mock rendering mode with its record given up front, so no server or window is
 * needed. NotePage adds typed fields and a table, marks key for lazy save and starts a PageWorker
 * when a new record loads. The test captures the render logger's messages with its own handler and
 * runs the page. It then checks the loaded values, the worker's thread, the render log, the dirty
 * flag and the update record DataService builds.
 */
package eye.vodel.page;

import static org.junit.Assert.*;

import eye.service.ServiceUtil;
import eye.swing.PageWorker;
import eye.transfer.EyeRecord;
import eye.util.logging.Log;
import eye.vodel.VodelUtil;
import eye.vodel.common.DoubleVodel;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.service.DataService;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

public class PageVodelTest {

  /** A page whose record is handed to it, so no server is needed. */
  static class NotePage extends PageVodel {
    StringVodel title, key;
    DoubleVodel weight;
    TableVodel rows;
    /**
     * Set by the worker so the test can see which thread ran it.
     */
    Thread workerThread;

    NotePage(String yaml) {
      setName("Note");
      dataPath = "Note";
      // recordData holds the parsed YAML, which run spreads over the fields by name.
      recordData = EyeRecord.load(yaml);
    }

    @Override
    protected void createVodel() {
      title = add(new StringVodel("title"));
      key = add(new StringVodel("key"));
      weight = add(new DoubleVodel("weight", "Weight"));
      rows = add(new TableVodel("rows"));
      // Changes to key then leave the page clean.
      VodelUtil.addLazySave(key);
    }

    @Override
    protected void onNewRecord() {
      // The worker is only constructed here; in mock mode it ran on the calling thread before run
      // returned, as the check on workerThread shows.
      new PageWorker() {
        @Override
        protected void doInBackground() {
          workerThread = Thread.currentThread();
        }
      };
    }
  }

  @After
  public void tearDown() {
    ServiceUtil.clearEnv();
  }

  @Test
  public void runWithMockRenderingLoadsRendersToLogAndRunsInline() {
    StringBuilder log = new StringBuilder();
    Logger render = Log.getLogger("render");
    // CONFIG lets the render messages through the logger.
    render.setLevel(Level.CONFIG);
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        log.append(record.getMessage()).append('\n');
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    render.addHandler(handler);
    PageVodel.MODE = PageVodel.Mode.mock;
    NotePage page = new NotePage("label: My Note\ntitle: Hello\nweight: 2.5\nextra: kept\n"
      + "rows: {columns: [id, name], rows: [[1, a], [2, b]]}\n");
    try {
      page.run();
    } finally {
      // Removed in finally so a failing run leaves no handler on the shared logger.
      render.removeHandler(handler);
    }
    // loaded by name, then rendered, all before run() returned
    assertEquals("Hello", page.title.getValue());
    assertEquals(2.5, page.weight.getValue(), 0);
    assertEquals(2, page.rows.getSource().getRowCount());
    // The label is taken from the record's label entry.
    assertEquals("My Note", page.getLabel());
    // The record has no id, so it counts as new.
    assertTrue(page.isNewRecord());
    assertSame(Thread.currentThread(), page.workerThread);
    assertSame(page, Env.getPage());
    assertTrue(log.toString(), log.indexOf("Mock Page Render:") >= 0);
    assertTrue(log.toString(), log.indexOf("StringVodel:title = Hello") >= 0);
    assertTrue(log.toString(), log.indexOf("TableVodel:rows: 2 rows") >= 0);

    // a user's change makes the page dirty, a lazily saved field's does not
    page.key.setValue("k", true);
    assertFalse(page.isDirty());
    page.title.setValue("Bye", true);
    assertTrue(page.isDirty());

    // a save sends the fields by name, but not the tables nor the id of a new record
    EyeRecord update = DataService.get().createUpdateRecord();
    assertEquals("Bye", update.get("title"));
    assertEquals(2.5, update.get("weight"));
    assertFalse(update.containsKey("rows"));
    assertFalse(update.containsKey("id"));
  }
}
