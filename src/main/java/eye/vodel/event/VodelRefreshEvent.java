package eye.vodel.event;

import eye.vodel.Vodel;

/**
 * Asks a vodel's widget to show the vodel's current state; the rendering service runs it
 * (RenderingService.refresh) on its own thread.
 */
public class VodelRefreshEvent implements Runnable {

  /** Implemented by widgets that show a vodel's changes. */
  public static interface VodelRefreshHandler {
    void onVodelRefresh(VodelRefreshEvent event);
  }

  public final Vodel vodel;

  public VodelRefreshEvent(Vodel vodel) {
    this.vodel = vodel;
  }

  @Override
  public void run() {
    Object widget = vodel.getWidget();
    if (widget instanceof VodelRefreshHandler)
      ((VodelRefreshHandler) widget).onVodelRefresh(this);
  }
}
