package eye.transfer;

import eye.util.LinkedEyeMap;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;

import java.util.Map;

/**
 * A record sent to and from the server: named values, tables and nested records, in order.
 */
public class EyeRecord extends LinkedEyeMap<Object> {

   public static EyeRecord load(String yaml) {
      return new EyeYaml().loadRecord(yaml);
   }

   /** Puts the table under its own name. */
   public void add(EyeTable table) {
      put(table.getName(), table);
   }

   /** The "id" entry, which must be present. */
   public long getId() {
      return ((Number) require("id")).longValue();
   }

   public void set(String key, Object value) {
      put(key, value);
   }

   /** The only value of a record holding exactly one entry. */
   public Object singleResult() {
      if (size() != 1) {
         throw new IllegalStateException("Expected a single result but got " + keySet());
      }
      return values().iterator().next();
   }

   @Override
   public void toPrettyString(String indent, StringBuilder sb) {
      for (Map.Entry<String, Object> e : entrySet()) {
         sb.append(indent).append(e.getKey()).append(':');
         if (e.getValue() instanceof PrettyPrintable) {
            sb.append('\n');
            ((PrettyPrintable) e.getValue()).toPrettyString(indent + "  ", sb);
         } else {
            sb.append(' ').append(ObjectUtil.format(e.getValue())).append('\n');
         }
      }
   }

   public String toYaml() {
      return new EyeYaml().dumpRecord(this);
   }
}
