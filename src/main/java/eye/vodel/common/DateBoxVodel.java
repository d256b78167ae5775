package eye.vodel.common;

import eye.util.DateUtil;
import eye.vodel.FieldVodel;

import java.util.Date;

/**
 * A date field. A local date (the default) is a day: kept as a pure date and written to records
 * as yyyy-MM-dd; a date that is not local keeps its time and is written as epoch millis.
 */
public class DateBoxVodel extends FieldVodel<Date> {
  private boolean local = true;

  public DateBoxVodel(String name, String label) {
    setName(name);
    setLabel(label);
  }

  @Override
  public String formatValue() {
    return value == null ? "" : DateUtil.displayFormat.format(value);
  }

  @Override
  public String formatValueForEdit() {
    return value == null ? "" : DateUtil.editFormat.format(value);
  }

  @Override
  public Object getRecordValue() {
    if (value == null)
      return null;
    return local ? DateUtil.serverFormat.format(value) : value.getTime();
  }

  @Override
  public Date parse(String text) {
    return DateUtil.parseUserDate(text);
  }

  public void setLocal(boolean local) {
    this.local = local;
  }

  /** Takes epoch millis, a yyyy-MM-dd string (empty for none) or a Date. */
  @Override
  public void setRecordValue(Object recordValue) {
    if (recordValue instanceof String)
      setValue(((String) recordValue).isEmpty() ? null : DateUtil.parseServer((String) recordValue), false);
    else
      setValue(DateUtil.toDate(recordValue), false);
  }

  @Override
  public void setValue(Date value, boolean originatedWithUser) {
    super.setValue(local && value != null ? DateUtil.getPure(value) : value, originatedWithUser);
  }
}
