/*
 * A button vodel named and labelled by its text; click() makes one event and hands that same event
 * to each registered handler in the order the handlers were added.
 */
package eye.vodel.common.screen;

import eye.vodel.Vodel;
import eye.vodel.event.ClickVodelEvent;

import java.util.ArrayList;
import java.util.List;

/** A button; a click runs its click handlers in order. */
public class ButtonVodel extends Vodel {
  private final List<ClickVodelEvent.ClickVodelHandler> handlers = new ArrayList<ClickVodelEvent.ClickVodelHandler>();

  public ButtonVodel(String label) {
    // The label doubles as the name, so toHandle and pretty printing show the button's text.
    setName(label);
    setLabel(label);
  }

  public ButtonVodel(String label, ClickVodelEvent.ClickVodelHandler handler) {
    this(label);
    addClickVodelHandler(handler);
  }

  public void addClickVodelHandler(ClickVodelEvent.ClickVodelHandler handler) {
    handlers.add(handler);
  }

  public void click() {
    ClickVodelEvent event = new ClickVodelEvent();
    for (ClickVodelEvent.ClickVodelHandler handler : handlers)
      handler.onVodelClick(event);
  }
}
