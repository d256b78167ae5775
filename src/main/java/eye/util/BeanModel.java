/*
 * Provides reflective field access for model beans. set resolves a field by name anywhere in the
 * class hierarchy, including non-public ones, and routes List-typed fields through the overridable
 * setList hook. require reads a public field and rejects null.
 */
package eye.util;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;

public interface BeanModel extends Modelable {
   /**
    * Any failure, such as a type mismatch, becomes IllegalStateException naming the field, the
    * target and the value.
    */
   default void doSet(Field field, Object value) {
      try {
         field.setAccessible(true);
         field.set(this, value);
      } catch (Throwable e) {
         throw new IllegalStateException("While setting " + field + " on " + this + " to " + value, e);
      }
   }

   default <Z> Z require(String name) {
      try {
         // getField only finds public fields, including inherited ones, so a non-public name fails
         // with NoSuchFieldException, wrapped.
         Object o = getClass().getField(name).get(this);
         if (o == null) {
            throw new IllegalStateException(name + " may not be null within " + this);
         }
         return (Z) o;
      } catch (SecurityException e) {
         throw ExceptionUtil.wrap(e);
      } catch (NoSuchFieldException e) {
         throw ExceptionUtil.wrap(e);
      } catch (IllegalArgumentException e) {
         throw ExceptionUtil.wrap(e);
      } catch (IllegalAccessException e) {
         throw ExceptionUtil.wrap(e);
      }
   }

   @Override
   default void set(String name, Object obj) {
      try {
         Field field = FieldUtils.getField(getClass(), name, true);
         if (field == null)
            throw new IllegalStateException("Cannot find " + name + " in " + this);
         field.setAccessible(true);
         if (obj == null) {
            doSet(field, null);
            return;
         }
         // A non-null value for a List field goes to setList, with its element type unchecked at
         // runtime.
         if (List.class.isAssignableFrom(field.getType())) {
            setList(field, (List<Number>) obj);
         } else {
            doSet(field, obj);
         }
      } catch (Exception e) {
         throw new IllegalStateException("Could not set " + name + " of " + this + " to " + obj, e);
      }
   }

   default void setList(Field field, List<Number> list) throws IllegalArgumentException, IllegalAccessException {
      doSet(field, list);
   }
}
