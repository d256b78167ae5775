package eye.prop;

import eye.util.ObjectUtil;
import eye.util.StopWatch;
import eye.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the props the editor offers: the "This" entity at init, an owner's map on first use. A
 * subclass loads its sheet in setupConstants and builds each map in create.
 */
public abstract class EditorPropService extends PropLookupService {

	/**
	 * An owner in "owner:prop": a symbol such as IBM or BRK.B, or a backtest map B1 to B9.
	 */
	public static boolean matchesTicker(String owner) {
		return owner.matches("[A-Za-z][A-Za-z0-9]{0,5}([.-][A-Za-z])?");
	}

	/** a key starting with one of these prefixes is global, its tree name led by the value */
	protected final Map<String, String> globalCats = new LinkedHashMap<String, String>();

	protected final StopWatch watch = new StopWatch(this, false);

	/**
	 * Time-coded copies such as "Sales_1Q" or "Sales_T12M" are made automatically, so a later
	 * prop may take their name.
	 */
	public boolean isAuto(String name) {
		return name.matches(".*_([1-9][QY]|T12M)");
	}

	/** Hook for props from the AAII sheet, which this client does not ship. */
	protected void addAAII(boolean fundamentalFields, PropMap map) {
	}

	/** Hook for props defined in code rather than in the sheet; this client has none. */
	protected void addProgramatic(PropMap map) {
	}

	/**
	 * "This" keeps its name and unqualified props; any other owner is upper-cased and qualifies
	 * the names of its props, so "ibm" gives "IBM:Sales".
	 */
	protected PropMap createEntity(String name, boolean fundamentalFields) {
		PropMap map = new PropMap();
		if (PropMap.THIS.equals(name)) {
			map.setName(PropMap.THIS);
		} else {
			map.setName(name.toUpperCase());
			map.setOwner(map.getName());
		}
		return map;
	}

	/** Null gives "", sheet quoting is undone. */
	protected String formatDescription(String description) {
		if (description == null) {
			return "";
		}
		return StringUtil.removeExcelFormatting(description.trim());
	}

	/** A cell as trimmed text; a blank cell gives null, a whole number has no ".0". */
	protected String getCode(Object cell) {
		String s = ObjectUtil.format(cell).trim();
		return s.isEmpty() ? null : s;
	}

	/** A blank cell repeats the value above it, passed in as previous. */
	protected String getValue(String previous, Object cell) {
		String s = getCode(cell);
		return s == null ? previous : s;
	}

	@Override
	protected void init() {
		watch.start();
		setupConstants();
		setThis(create(PropMap.THIS, true));
	}

	protected void setupConstants() {
		globalCats.put("Mkt", "Market: ");
		globalCats.put("Econ", "Economy: ");
	}
}
