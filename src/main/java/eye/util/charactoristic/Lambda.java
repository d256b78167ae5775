package eye.util.charactoristic;

/**
 * A step applied to each item of a visit.
 */
public interface Lambda<T> {
	/**
	 * @return whether the item was taken
	 */
	boolean apply(T item);
}
