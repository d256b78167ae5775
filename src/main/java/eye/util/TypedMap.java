package eye.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A name-keyed map that iterates over its values in insertion order. Iteration runs over a copy,
 * so entries may be removed while iterating.
 */
public class TypedMap<T> implements Iterable<T> {
	private final LinkedHashMap<String, T> map = new LinkedHashMap<String, T>();

	public synchronized void clear() {
		map.clear();
	}

	public synchronized T get(String name) {
		return map.get(name);
	}

	@Override
	public synchronized Iterator<T> iterator() {
		return new ArrayList<T>(map.values()).iterator();
	}

	public synchronized T put(String name, T value) {
		return map.put(name, value);
	}

	public synchronized T remove(String name) {
		return map.remove(name);
	}

	public synchronized int size() {
		return map.size();
	}
}
