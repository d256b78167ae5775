/*
 * Turns typed text into a two-date range and back. parse reads the text that formatValueForEdit
 * writes, and getRecordValue gives the form sent to the server; a null value stands for no range
 * throughout.
 */
package eye.page.stock;

import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.UserException;
import eye.vodel.FieldVodel;

import java.util.Date;

/**
 * A span of days: its value is {start, end}, edited as "MM/dd/yyyy - MM/dd/yyyy" and written to
 * records as {start, end} in yyyy-MM-dd.
 */
public class DateRangeVodel extends FieldVodel<Date[]> {

   public DateRangeVodel(String name, String label) {
      setName(name);
      setLabel(label);
   }

   @Override
   public String formatValue() {
      return value == null ? "" : DateUtil.format(value[0], value[1]);
   }

   @Override
   public String formatValueForEdit() {
      return value == null ? "" : DateUtil.editFormat.format(value[0]) + " - " + DateUtil.editFormat.format(value[1]);
   }

   @Override
   public Object getRecordValue() {
      // No range is written as null, not as an empty record.
      if (value == null) {
         return null;
      }
      EyeRecord record = new EyeRecord();
      record.set("start", DateUtil.serverFormat.format(value[0]));
      record.set("end", DateUtil.serverFormat.format(value[1]));
      return record;
   }

   @Override
   public Date[] parse(String text) {
      if (text.isBlank()) {
         return null;
      }
      // Only " - " with its spaces splits the text: "01/02/2024 - 06/30/2024" gives two parts, but
      // "01/02/2024-06/30/2024" gives one and is refused.
      String[] ends = text.split(" - ");
      if (ends.length != 2 || ends[0].isBlank() || ends[1].isBlank()) {
         throw new UserException("Write a range as start - end, e.g. 01/02/2024 - 06/30/2024", true);
      }
      Date[] range = { DateUtil.parseUserDate(ends[0].trim()), DateUtil.parseUserDate(ends[1].trim()) };
      // The check is strict, so a range that starts and ends on the same day is accepted.
      if (range[1].before(range[0])) {
         throw new UserException("The range ends before it starts", true);
      }
      return range;
   }

   public void setValue(Date start, Date end) {
      setValue(new Date[] { start, end }, false);
   }
}
