package eye.vodel;

import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A vodel holding one value. A page loads its record into its fields by name (the record key is
 * the field's name) and saves them back the same way.
 */
public class FieldVodel<T> extends Vodel {

  /** Where the field's label goes relative to the field. */
  public enum LabelPos { North, West }

  public LabelPos labelPos = LabelPos.North;
  protected T value;
  protected String instructions;
  protected String defaultContent;
  /** Saved by itself as it changes (VodelUtil.addLazySave), so a change does not make the page dirty. */
  boolean lazySave;
  private final List<ValueChangeEvent.ValueChangeHandler> handlers = new ArrayList<ValueChangeEvent.ValueChangeHandler>();

  public void addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler) {
    handlers.add(handler);
  }

  /** The value as shown; empty for no value. */
  public String formatValue() {
    return value == null ? "" : String.valueOf(value);
  }

  /** The value as text to edit, which parse turns back into the value. */
  public String formatValueForEdit() {
    return formatValue();
  }

  /** What the field shows while it has no value. */
  public String getDefaultContent() {
    return defaultContent;
  }

  public String getInstructions() {
    return instructions;
  }

  /** The value as it goes into a record. */
  public Object getRecordValue() {
    return value;
  }

  public T getValue() {
    return value;
  }

  /** Turns text the user typed into a value. */
  public T parse(String text) {
    throw new UnsupportedOperationException(toHandle() + " cannot be edited as text");
  }

  public void setDefaultContent(String defaultContent) {
    this.defaultContent = defaultContent;
  }

  public void setInstructions(String instructions) {
    this.instructions = instructions;
  }

  /** Sets the value from a record entry. */
  @SuppressWarnings("unchecked")
  public void setRecordValue(Object recordValue) {
    setValue((T) recordValue, false);
  }

  /**
   * A changed value refreshes the widget and fires the value change handlers; a change the user
   * made also makes the page dirty, unless the field saves itself lazily.
   */
  public void setValue(T value, boolean originatedWithUser) {
    if (Objects.equals(this.value, value))
      return;
    this.value = value;
    PageVodel page = getPage();
    if (originatedWithUser && !lazySave && page != null)
      page.setDirty(true);
    if (widget != null)
      RenderingService.get().refresh(new VodelRefreshEvent(this));
    ValueChangeEvent event = new ValueChangeEvent(originatedWithUser);
    for (ValueChangeEvent.ValueChangeHandler handler : new ArrayList<ValueChangeEvent.ValueChangeHandler>(handlers))
      handler.onVodelChange(event);
  }

  @Override
  protected void appendPrettyValue(StringBuilder sb) {
    sb.append(" = ").append(formatValue());
  }
}
