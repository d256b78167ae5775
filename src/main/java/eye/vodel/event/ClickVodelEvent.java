package eye.vodel.event;

/** Fired when a button vodel is clicked. */
public class ClickVodelEvent {

  public static interface ClickVodelHandler {
    void onVodelClick(ClickVodelEvent event);
  }
}
