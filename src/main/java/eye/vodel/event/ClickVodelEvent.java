package eye.vodel.event;

import eye.vodel.common.screen.ButtonVodel;

/** Fired when a button vodel is clicked. */
public class ClickVodelEvent {

  public static interface ClickVodelHandler {
    void onVodelClick(ClickVodelEvent event);
  }

  public final ButtonVodel vodel;

  public ClickVodelEvent(ButtonVodel vodel) {
    this.vodel = vodel;
  }
}
