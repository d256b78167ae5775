package eye.util;

/**
 * Has a string id that stays the same while its name may change.
 */
public interface HasId {
	String getId();
}
