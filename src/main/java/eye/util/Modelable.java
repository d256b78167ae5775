package eye.util;

/**
 * Takes values by name, e.g. from a loaded record.
 */
public interface Modelable {
	void set(String name, Object value);
}
