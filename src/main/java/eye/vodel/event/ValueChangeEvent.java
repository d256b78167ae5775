package eye.vodel.event;

import eye.vodel.FieldVodel;

/** Fired when a field's value changes. */
public class ValueChangeEvent {

  public static interface ValueChangeHandler {
    void onVodelChange(ValueChangeEvent event);
  }

  public final FieldVodel<?> vodel;
  /** The user made the change (rather than a load or the program). */
  public final boolean originatedWithUser;

  public ValueChangeEvent(FieldVodel<?> vodel, boolean originatedWithUser) {
    this.vodel = vodel;
    this.originatedWithUser = originatedWithUser;
  }
}
