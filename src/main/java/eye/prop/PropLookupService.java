/*
 * Resolves property names and free-text phrases to Prop objects held in per-entity PropMaps kept
 * in the entities map. The entity named "This" is installed through setThis, and other owners are
 * built on demand through the abstract create method via ensureOwner, so names such as "ABC:Sales"
 * resolve to the ABC map. Most getters call ready() before reading thisEntity. Suggestions come
 * from prefix lookups filtered by PropLookupFilter, while guessProp chains an exact lookup, a
 * fuzzy match and a word-by-word phrase match.
 */
package eye.prop;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.util.NamedMap;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class PropLookupService extends EyeService {

	protected static final String CUSTOM_PROP_DESCRIPTION = "custom prop";
	protected final NamedMap<PropMap> entities = new NamedMap();
	protected Set<String> entityNames;

	private Multimap<String, Prop> byWord;
	private PropMap thisEntity;	

	public static EditorPropService get() {
		return ServiceEnv.get().requireService(MorningstarPropService.class);
	}

	/** warning - don't use this to restrict the options - you won't be future proof in your guesses */
	static public boolean isProbablyProp(String name) {
		// Any name longer than 7 characters counts; shorter ones need a leading capital or must
		// end in a digit followed by q or y, so "ab3q" passes and "ebit" does not.
		if (name.length() > 7)
			return true;
		return name.matches("[A-Z].*|.*[0-9][qy]");
	}

	public PropLookupService() {
		globalService = true;
	}

	public void addSuggestions(final ArrayList possible, String phrase, OpType opType) {
		addSuggestions(possible, phrase, opType, 20);
	}

	/** adds to existing list */
	public void addSuggestions(final ArrayList possible, String phrase, OpType opType, int max) {
		// Callers must pass a lowercase phrase.
		assert phrase.contentEquals(phrase.toLowerCase());

		// phrases ending in "t" also get the trailing-twelve-month variant
		if (phrase.length() > 3) {
			// For example, "ebit" first adds the results for "ebit12m", so those come before the
			// plain matches; "ebit12m" does not end in "t", so the recursion stops after one step.
			if (phrase.endsWith("t")) {
				addSuggestions(possible, phrase + "12m", opType, max);
			}
		}

		final PropLookupFilter filter = new PropLookupFilter(phrase);
		String text = filter.text;
		int index = text.indexOf(":");
		final NamedMap props = getProps(opType);
		// Only an owner-qualified form with a non-empty owner takes this branch; a leading colon
		// is searched as plain text.
		if (index > 0) {
			String ownerName = text.substring(0, index);
			if (!EditorPropService.matchesTicker(ownerName))
				return; // no valid owner
			String key = text.substring(index + 1);
			PropMap propMapForOwner  = ensureOwner(ownerName);
			// Owners named B plus one digit are searched in their own combined map and skip the
			// mapping below.
			if (propMapForOwner != null && isBx(propMapForOwner)) {
				propMapForOwner.allProps.fillPrefixKeys(key, possible, max, filter);
				return;
			} else {
				ArrayList<Prop> candidates = new ArrayList();
				// At least 20 candidates are fetched because global props and props rejected by
				// the filter are dropped afterwards.
				props.fillPrefixKeys(key, candidates, Math.max(max, 20), filter);// look up in this entity's props; global ones are skipped below
				NamedMap ownerProps = propMapForOwner.getMap(opType);
				String ownerPrefix = ownerName.toUpperCase() + ":";
				for (Prop p : candidates) {
					if (p.global)
						continue;
					// Each match is swapped for its owner-qualified counterpart, built from the
					// uppercased owner, a colon and the prop name.
					Prop ownerProp = (Prop) ownerProps.require(ownerPrefix + p.getName());
					if (filter.include(ownerProp)) {
						possible.add(ownerProp);					
					}
				}
			}
		} else {
			ArrayList<Prop> candidates = new ArrayList();
			// The limit is reduced by the number of entries already in the list, including any
			// from the 12m pass.
			props.fillPrefixKeys(text, candidates, max-possible.size(), filter);
			sortByFrequency(candidates);
			possible.addAll(candidates);
		}

		// The loop bound is read before adding, so children appended by addUnion are not visited
		// again.
		if (possible.size() == 1) {
			// a single quarterly hit brings in the rest of its category
			int size=  possible.size();
			for (int i = 0; i < size; i++) {
				Object p = possible.get(i);
				if (p instanceof Prop && "1Q".equals(((Prop) p).timeCode)) {
					ListUtil.addUnion(possible, ((Prop)p).category.children);
				}
			}
		}
	}

	public PropMap ensureOwner(String owner) {
		assert StringUtil.notEmpty(owner);
		PropMap map = entities.get(owner);
		if (map==null) {
			// Owners created here are not registered, and each is cached under its name so it is
			// built only once.
			map = create(owner, false);
			entities.put(map);
		}
		return map;
	}

	public Prop getByPhrase(String phrase) {
		return getByPhrase(phrase, false);
	}

	public Prop getProp(String propertyName) {
		ready();
		PropMap entity = getEntity(propertyName);
		if (entity==null)
			return null;
		Prop prop = (Prop) entity.allProps.get(propertyName);

		if (prop == null) {
			// Unknown names with these prefixes are created on demand instead of returning null;
			// "X_Margin", for example, becomes a global prop on This labelled "Margin". Any other
			// unknown name returns null.
			if (propertyName.startsWith("X_") || propertyName.startsWith("Z_")) {
				prop = thisEntity.create(propertyName, propertyName, CUSTOM_PROP_DESCRIPTION, null).becomeGlobal();
				prop.setLabel(propertyName.substring(propertyName.indexOf("_") + 1));
				prop.global = true;
			} else if (propertyName.startsWith("Qd_")) {
				prop = new QdProp(propertyName);
				prop.owner = this.thisEntity;
				prop.register();
			} else if (propertyName.startsWith("Fred_")) {
				prop = new FredProp(propertyName);
				prop.owner = this.thisEntity;
				prop.register();
			}
		}
		return prop;
	}

	public NamedMap<Prop> getProps(OpType opType) {
		ready();
		return thisEntity.getMap(opType);
	}

	public NamedMap<Prop> getProps(String entityName, OpType opType) {
		ready();
		return getEntity(entityName).getMap(opType);
	}

	public PropMap<Prop> getThisEntity() {
		ready();
		return thisEntity;
	}

	public Prop guessByAnyPhrase(String query) {
		// Camel-case words in the query are split apart with spaces and lowercased, so they can
		// match the lowercase category words below.
		String key = StringUtil.addSepToJavaNormalFormName(query, " ").toLowerCase();
		if (byWord==null) {
			//init
			byWord = ArrayListMultimap.create();
			PropMap<Prop> entity = getThisEntity();
			for (Prop.PropCat cat : entity.cats) {
				String s = cat.getLabel();
				s = s.toLowerCase();
				String[] keys = s.split(" ");
				for (String word : keys) {
					byWord.put(word, cat.children.get(0));
				}
			}
		}
		Collection<Prop> possibleMatches = null;
		String[] words = key.split(" ");
		for (String s : words) {
			// The word matches are intersected, so a prop must match every word in the query; a
			// word missing from the index yields an empty collection and ends the search with
			// null.
			Collection<Prop> wordMatches = byWord.get(s);
			if (possibleMatches==null) {
				possibleMatches = wordMatches;
			} else {
				possibleMatches = CollectionUtils.intersection(possibleMatches, wordMatches);
				if (possibleMatches.size()==0)
					return null;
			}
		}
		if (possibleMatches.size()==0)
			return null;
		if (possibleMatches.size() == 1) {
			return possibleMatches.iterator().next();
		}
		// Several matches are sorted and the first one after sortByFrequency is returned.
		ArrayList<Prop> list = new ArrayList<Prop>(possibleMatches);
		sortByFrequency(list);
		return list.get(0);
	}

	/** more forgiving version */
	public Prop guessProp(String s) {
		// A prefix before a colon that is not a ticker rejects the whole guess.
		if (s.contains(":") && !EditorPropService.matchesTicker(s.substring(0, s.indexOf(":")))) {
			return null;
		}
		Prop p = getProp(s);
		if (p != null)
			return p;
		p = (Prop) thisEntity.allProps.getGoodMatch(s);
		if (p==null && isProbablyProp(s)) {
			p = getByPhrase(s);
		}
		return p;
	}

	public boolean isBx(PropMap map) {
		// The name must be exactly B followed by one digit, so "B3" matches and "B12" does not.
		return map.getName().matches("B[0-9]");
	}
	
	protected abstract PropMap create(String entityName, boolean register);

	protected PropMap getEntity(String propertyName) {
		int index = propertyName.indexOf(":");
		// A name without an owner prefix always resolves to This, which setThis must already have
		// set.
		if (index == -1) {
			assert thisEntity != null;
			return thisEntity;
		}
		String ownerName = propertyName.substring(0, index);
		return ensureOwner(ownerName);
	}

	protected void setThis(PropMap propMap) {
		// The map is also stored in entities, so owner lookups under "This" find it.
		assert propMap.getName() == "This";
		entities.put(propMap);
		thisEntity = propMap;
	}

	/** frequency then short label as a tiebreaker */
	protected void sortByFrequency(ArrayList<Prop> props) {
		props.sort(new Comparator<Prop>() {
			public int compare(Prop p, Prop p2) {
				int comp = ObjectUtil.compare(p.frequency, p2.frequency);
				if (comp==0) {
					comp = ObjectUtil.compare(p.shortLabel, p2.shortLabel); // tiebreaker for how these appear!
				}
				return comp;
			}
		});
	}

	private Prop getByPhrase(String phrase, boolean splitChars) {
		// eg interestrate for interestbearingassets 
		String[] bits = null;
		if (splitChars) {
			// In single-character mode, "ib" is split into "i" and "b" and matches a label like
			// "InterestBearing": "i" is found at 0 and "b" at the capital B, index 8.
			bits = phrase.split("");
		} else {
			bits = StringUtil.addSpacesToJavaNormalFormName(phrase).split("[ ]");
		}

		//candidates are the properties starting with the first key
		String key = bits[0];
		NamedMap<Prop> nm = getThisEntity().allProps.getPrefixMap(key);
		Collection<Prop> col = nm.values();
		for (Prop p : col) {
			int lastIndex = -1;
			boolean valid = true;
			//check to see whether keys are seperate words and then get prop match 
			String propName = p.getLabel();
			//get first match
			for (String s : bits) {
				int i = StringUtils.indexOfIgnoreCase(propName, s, lastIndex+1);
				if (i==-1) {
					valid = false;
				} else if (i==lastIndex+1) {
					valid = true;
				} else if (lastIndex==-1 && i!= 0) {
					valid = false;
				} else {
					//we have valid position but it might not be at the clear word start
					if(!StringUtils.isAlpha(s) || Character.isUpperCase(propName.charAt(i)))
						valid = true;
					else
						valid = false;
				}
				if (!valid)
					break;
				else 
					lastIndex = i;
			}
			if (valid)
				return p;
		}
		// If the word split finds nothing, the method retries once with one character per piece.
		if (splitChars==false) {
			return getByPhrase(phrase, true);
		}
		return null;
	}

}
