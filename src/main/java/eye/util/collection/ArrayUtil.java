/*
 * Copies an array's elements into a new HashSet, so duplicates collapse to one.
 */
package eye.util.collection;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Array helpers.
 */
public class ArrayUtil {

	public static <T> HashSet<T> toSet(T[] array) {
		return new HashSet<T>(Arrays.asList(array));
	}
}
