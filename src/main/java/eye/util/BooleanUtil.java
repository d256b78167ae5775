/*
 * Converts loose boolean forms: strings matched case-insensitively against fixed yes and no word
 * lists, the integers 1 and 0, and Boolean values.
 */
package eye.util;

public class BooleanUtil {
   static Integer TRUE_INT = new Integer(1);
   static Integer FALSE_INT = new Integer(0);

   private static final String[] TRUES = new String[] { "yes", "true", "y", "on", "1" };
   private static final String[] FALSES = new String[] { "no", "false", "n", "off", "0" };

   /**
    * Lenient test: only a Boolean true or a string in TRUES counts, so null, any other type and
    * unrecognised strings all give false.
    */
   public static boolean isTrue(Object input) {
      if (input instanceof Boolean)
         return (boolean) input;

      if (input instanceof String) {
         String str = (String) input;
         for (String t : TRUES)
            if (t.equalsIgnoreCase(str)) {
               return Boolean.TRUE;
            }
      }
      return false;
   }

   /**
    * Strict: null or anything toBooleanObject cannot map, such as "maybe" or 2, throws
    * UtilException.
    */
   public static boolean toBoolean(Object obj) {
      Boolean b = toBooleanObject(obj);
      if (b == null)
         throw new UtilException(obj + " not parsable as a boolean");
      return b.booleanValue();
   }

   /**
    * A string StringUtil.isEmpty accepts yields the default b; otherwise parsing is strict.
    */
   public static boolean toBoolean(String string, boolean b) {
      return StringUtil.isEmpty(string) ? b : toBoolean(string);
   }

   /**
    * Returns null when no rule matches, for example Integer 2 or the string "maybe"; integers
    * other than 1 and 0 fall through every later check.
    */
   public static Boolean toBooleanObject(Object obj) {
      if (obj instanceof Integer) {
         Integer x = (Integer) obj;
         if (x == 1)
            return Boolean.TRUE;
         else if (x == 0)
            return Boolean.FALSE;
      }
      if (obj instanceof String) {
         String s = (String) obj;
         for (String t : TRUES)
            if (s.equalsIgnoreCase(t)) {
               return Boolean.TRUE;
            }
         for (String t : FALSES)
            if (s.equalsIgnoreCase(t)) {
               return Boolean.FALSE;
            }
      }
      if (obj instanceof Boolean) {
         return (Boolean) obj;
      }
      return null;
   }

   /**
    * x must not be null, since unboxing it throws NullPointerException.
    */
   public static Integer toIntegerObject(Boolean x) {
      return x ? TRUE_INT : FALSE_INT;
   }
}
