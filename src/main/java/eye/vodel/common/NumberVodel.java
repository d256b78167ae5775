package eye.vodel.common;

import eye.vodel.FieldVodel;

/**
 * A number field: shown as a percent when percent is set, stepped by getStep() when edited.
 */
public abstract class NumberVodel<T extends Number> extends FieldVodel<T> {
  public boolean percent;
  protected T step;

  public abstract T getStep();

  @Override
  public abstract T parse(String text);

  /** Record numbers go through parse, so numeric text and NaN read as the field does. */
  @Override
  public void setRecordValue(Object recordValue) {
    setValue(recordValue == null ? null : parse(recordValue.toString()), false);
  }
}
