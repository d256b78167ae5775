package eye.util.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * List helpers.
 */
public class ListUtil {

	/**
	 * Appends the items the list does not hold yet, in their order.
	 */
	public static <T> void addUnion(List<T> list, Collection<? extends T> items) {
		for (T item : items) {
			if (!list.contains(item)) {
				list.add(item);
			}
		}
	}

	/**
	 * A list that can grow, unlike Arrays.asList.
	 */
	@SafeVarargs
	public static <T> ArrayList<T> create(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}
}
