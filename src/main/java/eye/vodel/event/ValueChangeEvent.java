package eye.vodel.event;

/** Fired when a field's value changes. */
public class ValueChangeEvent {

  public static interface ValueChangeHandler {
    void onVodelChange(ValueChangeEvent event);
  }

  /** The user made the change (rather than a load or the program). */
  public final boolean originatedWithUser;

  public ValueChangeEvent(boolean originatedWithUser) {
    this.originatedWithUser = originatedWithUser;
  }
}
