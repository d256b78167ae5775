package eye.page.stock;

import eye.transfer.EyeType;
import eye.util.LinkedEyeMap;
import eye.util.NumberUtil;
import eye.vodel.FieldVodel;
import eye.vodel.term.UserParseException;

/**
 * A field referring to a record of one type. A record holds the reference as {id, label} (or
 * empty for none) and takes back just the id.
 */
public class RefVodel extends FieldVodel<EyeRef> {
   private final EyeType refType;

   public RefVodel(String name, EyeType refType) {
      setName(name);
      this.refType = refType;
   }

   @Override
   public String formatValue() {
      return value == null ? "" : value.recordLabel;
   }

   /** The value as its record id. */
   @Override
   public String formatValueForEdit() {
      return value == null ? "" : String.valueOf(value.recordId);
   }

   /** Takes the id of a record of the field's type; its label comes back with the saved record. */
   @Override
   public EyeRef parse(String text) {
      try {
         return new EyeRef(refType, Long.parseLong(text), text);
      } catch (NumberFormatException e) {
         throw new UserParseException(text + " is not the id of a " + refType);
      }
   }

   @Override
   public Object getRecordValue() {
      return value == null ? null : value.recordId;
   }

   @Override
   public void setRecordValue(Object recordValue) {
      EyeRef ref = null;
      if (recordValue instanceof LinkedEyeMap) {
         LinkedEyeMap<?> map = (LinkedEyeMap<?>) recordValue;
         ref = new EyeRef(refType, NumberUtil.toLong(map.require("id")), String.valueOf(map.get("label")));
      }
      setValue(ref, false);
   }
}
