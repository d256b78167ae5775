/*
 * Defines the base for rendering back ends, which get looks up through the service environment.
 * Subclasses supply page lifecycle, rendering, message reporting and the thread-dispatch hook.
 * Both static runOnEventThread helpers route to doRunOnEventThread: one fixes priority 0, the
 * other never waits. The defaults are permissive: ask answers yes after reporting the question,
 * canLeavePage runs its callback at once, and refresh runs the event directly.
 */
package eye.vodel.service;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.util.Interupt;
import eye.util.TypedObject;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.event.VodelRefreshEvent;

public abstract class RenderingService extends EyeService {

  public static RenderingService get() {
    return ServiceEnv.get().requireService(RenderingService.class);
  }

  public static void runOnEventThread(Runnable r, boolean wait) {
    RenderingService.get().doRunOnEventThread(r,wait,0);
  }

  public static void runOnEventThread(Runnable r,int priority) {
    RenderingService.get().doRunOnEventThread(r,false,priority);
  }

  public boolean ask(String s) {
    report("asked:" + s);
    return true;
  }

  public void canLeavePage(Runnable onLeavePage) {
    onLeavePage.run();

  }

  public static abstract class AbstractWidgetRenderer<M extends Vodel> extends TypedObject {

  }

  public abstract void doKillPage();

  public abstract void doMothballPage();

  public abstract void doRestorePage();

  public void emergencyReport(Object s) {
    Log.warning(s);
  }

  public void lazyReport(Throwable e) {
  }

  public void refresh(VodelRefreshEvent e) {
    e.run();
  }

  public abstract void renderPage();

  public abstract void report(CharSequence s);

  @Override
  public Interupt report(Throwable e) {
    // Reports only the message text. It returns e itself if e is already an Interupt, otherwise a
    // new Interupt wrapping e.
    report(e.getMessage());
    if (e instanceof Interupt) {
      return (Interupt) e;
    } else {
      return new Interupt(e);
    }
  }

  public void runOnRenderingThread(Runnable runThis) {
    runOnRenderingThread(runThis, true);
  }

  public abstract void runOnRenderingThread(Runnable runThis, boolean pause);

  public void sendToBack() {

  }

  public abstract void updatePage(boolean full);

  protected abstract void doRunOnEventThread(final Runnable r,boolean wait,int priority);
}
