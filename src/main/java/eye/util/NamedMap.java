package eye.util;

import com.google.common.collect.Iterables;

import eye.prop.Prop;
import eye.prop.PropLookupFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Objects kept by name, in the order put. Lookups by name ignore case. Prefix lookups go through
 * an auto-suggest index of names, labels and aliases, plus the acronym of each multi-word key when
 * useAcronyms ("Market Cap" gives "mc").
 */
public class NamedMap<T extends Namable> implements Iterable<T>, PrettyPrintable {

	public boolean useAcronyms = true;

	private final Map<String, T> map = new LinkedHashMap<String, T>();
	private final Map<String, T> byLowerName = new HashMap<String, T>();

	/** keys are the lower-case text, a NUL and the version code; built when first needed */
	private TreeMap<String, T> suggest;

	/**
	 * Indexes item under its name, its label and its aliases.
	 */
	public void addToAutoSuggest(TreeMap index, int versionCode, T item) {
		for (String key : keysOf(item)) {
			addToAutoSuggest(key, item, index, versionCode);
		}
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NamedMap && map.equals(((NamedMap<?>) obj).map);
	}

	public void fillPrefixKeys(String word, List target, int threshold) {
		fillPrefixKeys(word, target, threshold, null);
	}

	/**
	 * Adds up to threshold objects with a key starting with word, ignoring case, in key order.
	 * Objects the target holds already and props the filter leaves out are skipped.
	 */
	public void fillPrefixKeys(String word, List target, int threshold, PropLookupFilter filter) {
		int added = 0;
		for (T t : prefixed(word)) {
			if (added >= threshold) {
				return;
			}
			if (!target.contains(t) && (filter == null || filter.include((Prop) t))) {
				target.add(t);
				added++;
			}
		}
	}

	public T get(int index) {
		return Iterables.get(map.values(), index);
	}

	public T get(String name) {
		T t = map.get(name);
		return t != null || name == null ? t : byLowerName.get(name.toLowerCase());
	}

	/**
	 * A good match, else the only object with a key starting with s.
	 */
	public T getAnyMatch(String s) {
		T t = getGoodMatch(s);
		if (t == null) {
			Collection<T> c = getPrefixMap(s).values();
			if (c.size() == 1) {
				t = c.iterator().next();
			}
		}
		return t;
	}

	/**
	 * By name, else by label or alias ignoring case, else by the letters and digits alone.
	 */
	public T getGoodMatch(String s) {
		T t = get(s);
		if (t != null) {
			return t;
		}
		String plain = plain(s);
		for (T v : map.values()) {
			for (String key : keysOf(v)) {
				if (key.equalsIgnoreCase(s)) {
					return v;
				}
				if (t == null && !plain.isEmpty() && plain(key).equals(plain)) {
					t = v;
				}
			}
		}
		return t;
	}

	/** the live map; an object put here directly is found under that exact key alone */
	public Map<String, T> getMap() {
		return map;
	}

	public NamedMap<T> getPrefixMap(String prefix) {
		NamedMap<T> result = new NamedMap<T>();
		for (T t : prefixed(prefix)) {
			result.put(t);
		}
		return result;
	}

	public int getSize() {
		return map.size();
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public Iterator<T> iterator() {
		return map.values().iterator();
	}

	/**
	 * The objects named in a comma separated list, each by getAnyMatch when anyMatch, else by get.
	 * Names not found are left out.
	 */
	public List<T> parseList(String list, boolean anyMatch) {
		List<T> result = new ArrayList<T>();
		for (String name : list.split(",")) {
			name = name.trim();
			T t = anyMatch ? getAnyMatch(name) : get(name);
			if (t != null) {
				result.add(t);
			}
		}
		return result;
	}

	/** A later object with the same name takes the earlier one's place. */
	public void put(T t) {
		map.put(t.getName(), t);
		byLowerName.put(t.getName().toLowerCase(), t);
		suggest = null;
	}

	public void remove(String name) {
		T t = map.remove(name);
		if (t != null) {
			byLowerName.remove(name.toLowerCase(), t);
			suggest = null;
		}
	}

	public T require(String name) {
		T t = get(name);
		if (t == null) {
			throw new IllegalStateException("Nothing is named '" + name + "' among " + getSize());
		}
		return t;
	}

	@Override
	public void toPrettyString(String indent, StringBuilder sb) {
		for (T t : values()) {
			if (t instanceof PrettyPrintable) {
				((PrettyPrintable) t).toPrettyString(indent, sb);
			} else {
				sb.append(indent).append(t);
			}
			sb.append('\n');
		}
	}

	public Collection<T> values() {
		return map.values();
	}

	/**
	 * Indexes item under the key in lower case and, when useAcronyms, under the first letters of its
	 * words: "MarketCap" and "Market Cap" give "mc".
	 */
	protected void addToAutoSuggest(String key, T item, TreeMap index, int versionCode) {
		String version = String.format("\0%06d", versionCode);
		index.put(key.toLowerCase() + version, item);
		if (useAcronyms) {
			String[] words = StringUtil.addSpacesToJavaNormalFormName(key).split("[^A-Za-z0-9]+");
			if (words.length > 1) {
				StringBuilder acronym = new StringBuilder();
				for (String word : words) {
					if (!word.isEmpty()) {
						acronym.append(Character.toLowerCase(word.charAt(0)));
					}
				}
				index.put(acronym + version, item);
			}
		}
	}

	private List<String> keysOf(T t) {
		List<String> keys = new ArrayList<String>();
		keys.add(t.getName());
		if (t.getLabel() != null && !t.getLabel().equalsIgnoreCase(t.getName())) {
			keys.add(t.getLabel());
		}
		if (t instanceof HasAliases) {
			for (String alias : ((HasAliases) t).getAliases()) {
				if (alias != null) {
					keys.add(alias);
				}
			}
		}
		return keys;
	}

	private static String plain(String s) {
		return s.toLowerCase().replaceAll("[^a-z0-9]", "");
	}

	/** each object once, in the order of its first key that starts with the prefix */
	private List<T> prefixed(String prefix) {
		if (suggest == null) {
			TreeMap<String, T> index = new TreeMap<String, T>();
			int versionCode = 0;
			for (T t : distinct(map.values())) {
				addToAutoSuggest(index, versionCode++, t);
			}
			suggest = index;
		}
		String p = prefix.toLowerCase();
		return distinct(suggest.subMap(p, p + Character.MAX_VALUE).values());
	}

	/** each object once, by identity, since a shadow ticker equals its original */
	private static <T> List<T> distinct(Collection<T> values) {
		Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
		List<T> list = new ArrayList<T>();
		for (T t : values) {
			if (seen.add(t)) {
				list.add(t);
			}
		}
		return list;
	}
}
