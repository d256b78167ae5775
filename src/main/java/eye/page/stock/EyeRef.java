package eye.page.stock;

import eye.transfer.EyeRecord;
import eye.transfer.EyeType;

/**
 * A reference to a saved record: its type, id and label. NavService.goForward opens its page.
 */
public class EyeRef {
   public final EyeType recordType;
   public final long recordId;
   public final String recordLabel;

   public EyeRef(EyeType recordType, long recordId, String recordLabel) {
      this.recordType = recordType;
      this.recordId = recordId;
      this.recordLabel = recordLabel;
   }

   /** The record open on the page. */
   public EyeRef(HasAccountPage<?> page) {
      this(page.getRecordType(), page.getRecordId(), page.getLabel());
   }

   /** The form a record holds a reference in: id, label and type. */
   public EyeRecord toRecord() {
      EyeRecord record = new EyeRecord();
      record.set("id", recordId);
      record.set("label", recordLabel);
      record.set("type", recordType.name());
      return record;
   }

   @Override
   public String toString() {
      return recordLabel;
   }
}
