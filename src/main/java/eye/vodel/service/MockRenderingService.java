/*
 * Stands in for a real rendering back end with no display. Page renders, reports and event-thread
 * requests are written to the log under "render", rendering-thread work runs at once on the
 * caller's thread, and page updates go straight to the data service.
 */
package eye.vodel.service;

import eye.swing.Sizes;
import eye.util.logging.Log;
import eye.vodel.page.Env;

public class MockRenderingService extends RenderingService {

  public static boolean USE_SYSTEM_OUT = true;

  @Override
  protected void init() {
    Sizes.setUserScale(1);
  }

  public static void reportMessage(CharSequence s) {
    Log.config(s + "", "render");
  }

  @Override
  public void doKillPage() {
    Env.get().close();

  }

  @Override
  public void doMothballPage() {

  }

  @Override
  public void doRestorePage() {
  }

  @Override
  public boolean isCritical() {
    return false;
  }

  @Override
  public void renderPage() {
    USE_SYSTEM_OUT = true;
    Log.config("Mock Page Render:" + Env.getPage().toPrettyString(), "render");
  }

  @Override
  public void report(CharSequence s) {
    reportMessage(s);

  }

  /* calls immediately */
  @Override
  public void runOnRenderingThread(Runnable runThis, boolean pause) {
    // Runs synchronously on the calling thread, so pause has no effect.
    runThis.run();

  }

  @Override
  public void updatePage(boolean full) {
    DataService.get().update();

  }

  /* note: does not use different priorities obviously */
  @Override
  protected void doRunOnEventThread(Runnable r, boolean wait, int priority) {
    // The runnable is only logged and never run; wait and priority are ignored.
    Log.config("Mocked run on event thread" + r, "render");
  }
}
