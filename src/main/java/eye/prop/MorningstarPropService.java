/*
 * Builds a PropMap from the tab-separated sheet that setupConstants loads into morningstarTable.
 * For each usable row it builds an HTML description from the replacement, frequency, unit,
 * keyword, classification and institutional columns, and makes a Prop. The row's time code then
 * decides whether quarter, trailing-12-month and year copies are registered or the prop is
 * registered alone. When fundamental fields are requested, props are grouped into categories.
 * Categories left with one child are dropped and, for the "this" map, kept in singletons, which
 * fillBxProp later copies from. The remaining categories get an HTML table of their members.
 */
package eye.prop;

import eye.data.stock.StockData;
import eye.prop.Prop.Frequency;
import eye.prop.Prop.PropCat;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.util.Arrays;
import java.util.Map;

/**
 * Builds the prop catalog from the bundled mprops.tsv sheet.
 */
public class MorningstarPropService extends EditorPropService {
	@Override
	public boolean isCritical() {
		return false;
	}

	/**
	 * Turns the sheet's unit code into the wording used in descriptions: "*" and "Ratio" both read
	 * as "numbers", and any other code, such as "Date", passes through unchanged.
	 */
	public String toUnitString(String unit) {
		switch (unit) {
		case "*":
		case "Ratio":
			return "numbers";
		case "%":
			return "1 to 100";
		case "$":
			return "dollars";
		case "?":
			return "true/false";
		}
		return unit;
	}

	/**
	 * Filled by setupConstants; create reads its columns, so that setup must run before create.
	 */
	EyeTable morningstarTable;

	/**
	 * Holds categories removed for having a single child, but only while building the "this" map;
	 * fillBxProp reads them, so bx maps get nothing until such a build has run.
	 */
	private NamedMap<PropCat> singletons = new NamedMap<>();

	@Override
	protected PropMap create(String name, boolean fundamentalFields) {

		PropMap map = createEntity(name, fundamentalFields);
		// Bx maps never read the table; they are filled only from singletons.
		if (isBx(map)) {
			return fillBxProp(map);
		}
		NamedMap<PropCat> cats = new NamedMap<>();
		map.cats = cats;
		// Declared outside the loop so that unit and shortLabel keep the previous row's value,
		// which is passed to getValue together with the new cell.
		String key = null;
		String longDescr = null;
		String cat = null;
		String shortLabel = null;
		String unit = null;
		watch.report("Start work on table");
		// Column positions are looked up once by header text and reused for every row.
		int labelIdx = morningstarTable.findColumn("Label");
		int nameIndex = morningstarTable.findColumn("Name");
		int replacedIdx = morningstarTable.findColumn("Replaced");
		int descrIdx = morningstarTable.findColumn("Description");
		int unitIdx = morningstarTable.findColumn("Unit");
		int keywordIdx = morningstarTable.findColumn("Keywords");
		int classIdx = morningstarTable.findColumn("Classifications");
		int codeIdx = morningstarTable.findColumn("Time Code");
		int institutionalIdx = morningstarTable.findColumn("Institutional?");
		int freqIdx = morningstarTable.findColumn("Frequency%");
		String instText = "<h3 title='This property is only available for institutional subscribers' style='color:"
				+ Prop.institutionalPropRefText + "'> Available at Institutional Membership Level </h3> </HTML>";
		for (Object[] row : morningstarTable.allRows()) {
			// Rows without a usable code are logged and skipped before any prop is made.
			key = getCode(row[nameIndex]);
			if (key == null) {
				Log.warning("How did we get a null key in row:" + Arrays.toString(row));
				continue;
			}
			String replacedWith = getCode(row[replacedIdx]);
			String extraNames = null;
			String moreDescr = formatDescription((String) row[descrIdx]);
			unit = getValue(unit, row[unitIdx]);
			assert unit != null : key + " should not have a null";
			// The institutional column must hold a Boolean, and the frequency column read below
			// must hold a Double; these casts and unboxings fail otherwise.
			boolean isInstitutional = (Boolean) row[institutionalIdx];
			String keywords = null;
			if (row[keywordIdx] != null) {
				keywords = StringUtil.removeExcelFormatting((String) row[keywordIdx]);
			}
			String classifications = null;
			if (row[classIdx] != null) {
				classifications = StringUtil.removeExcelFormatting((String) row[classIdx]);
			}
			shortLabel = getValue(shortLabel, row[labelIdx]);
			shortLabel = StringUtil.removeExcelFormatting(shortLabel.trim());
			StringBuilder builder = new StringBuilder();
			// A leading "#" shows the rest as a heading and keeps the prop retired. A leading "!"
			// is not a replacement, so it is cleared and the prop stays active. Any other value is
			// shown as "Replaced by …".
			if (replacedWith != null) {
				builder.append("<h2>");
				if (replacedWith.startsWith("#")) {
					builder.append(replacedWith.substring(1));
				} else if (replacedWith.startsWith("!")) {
					// a leading ! lists old names this prop is also registered under
					extraNames = replacedWith;
					replacedWith = null;
				} else {
					builder.append("Replaced by " + replacedWith);
				}
				builder.append("</h2>");
			}
			builder.append(moreDescr);
			double freqVal = (Double) row[freqIdx];
			builder.append("<hr/>");
			Frequency frequency = null;
			// With freqVal 90 and unit "$", the text reads "<b>Normally</b> reported,  expressed
			// as <b>dollars</b>"; with freqVal 0 it reads "Expressed as <b>dollars</b>".
			if (freqVal > 0) {
				frequency = addFreq(builder, freqVal);
				builder.append(",  expressed");
			} else {
				builder.append("Expressed");
			}
			builder.append(" as <b>" + toUnitString(unit) + "</b>");
			if (StringUtil.hasContent(keywords)) {
				builder.append("<br>Keywords: <b>" + keywords + " </b>");
			}
			if (StringUtil.hasContent(classifications)) {
				builder.append("<br>Classifications: <b>" + classifications + " </b>");
			}
			if (isInstitutional) {
				builder.append(instText);
			}
			builder.append("<br/><br/>");
			longDescr = builder.toString();
			assert StringUtil.notEmpty(shortLabel);
			// The check runs on the finished HTML, so matching text in keywords or classifications
			// also drops a zero-frequency row, and that happens before any prop or category is
			// made.
			if (freqVal == 0 && StringUtil.containsAny(longDescr, new String[] { "balance sheet", "statement" })) {
				Log.config("Skipping " + shortLabel, "data");
				continue;
			}
			PropCat category = null;
			// Only active props get a category. It is keyed by the row code, so a repeated code
			// reuses the first row's label, description and classifications.
			if (fundamentalFields && replacedWith == null) {
				category = cats.get(key);
				if (category == null) {
					category = new PropCat();
					category.setName(key);
					category.setLabel(shortLabel);
					category.setDescription(longDescr);
					category.classifications = classifications;
					cats.put(category);
				}
			}
			Prop child = map.create(key, shortLabel, longDescr, category, false);
			child.frequency = frequency;
			child.isInstitutional = isInstitutional;
			child.source = "MS";
			child.keywords = keywords;
			assert shortLabel != null;
			child.setTreeName(shortLabel);
			child.replacedWith = replacedWith;

			assert unit != null;
			child.setMUnit(unit);
			assert child.getUnit() != null : shortLabel + " should not be null";
			// cat is never assigned in this loop, so the base prop's time label is null; only the
			// time-coded copies get one.
			child.setTimeLabel(cat);

			// Every global prefix that matches the key rebuilds the tree name from shortLabel, so
			// when several prefixes match, the last one in iteration order wins.
			for (Map.Entry<String, String> x : globalCats.entrySet()) {
				if (key.startsWith(x.getKey())) {
					child.setTreeName(x.getValue() + shortLabel);
					child.global = true;
				}
			}

			// DEAL WITH TIME DIMENSION NOW
			String timeDim = getValue(null, row[codeIdx]);
			// T12M and Q rows do not register the base prop itself; only the generated copies are
			// registered. T12M yields 8 quarter copies, 1 trailing copy and 7 year copies, 16 in
			// all, and Q yields 15.
			switch (timeDim) {
			case "T12M":
				genQs(child);
				genTs(child);
				genYears(child);
				break;
			case "Q":
				genQs(child);
				genYears(child);
				break;
			case "Daily":
				addKeyword(child, "daily");
				child.register();
				break;
			case "Summary":
				child.register();
				break;
			case "Results":
			case "Global":
				addKeyword(child, "global");
				child.register();
				child.becomeGlobal();
				break;
			default:
				Log.warning(timeDim + " not handled");
			}

			if (extraNames != null) {
				// "!a , b" becomes "a , b", which the split turns into "a" and "b"; each is mapped
				// to this prop.
				String list[] = extraNames.substring(1).split(" *, *");
				for (String old : list) {
					child.registerUsingOldName(old);
				}
			}
		}
		watch.report("Finished props");

		// CHECK FOR ONLY ONE CHILD
		StringBuilder builder = new StringBuilder();
		// After a removal, n is stepped back so that the category now at position n is examined
		// too.
		for (int n = 0; n < cats.getSize(); n++) {
			PropCat category = cats.get(n);
			if (category.children.size() == 1) {
				// The lone child stays in the map, but its category link is cleared.
				category.children.get(0).category = null; // remove back ref to object we are throwing away
				cats.remove(category.getName());
				if (map.isThis()) {
					singletons.put(category);
				}
				n--;
			} else {
				// Each multi-child category's description is rebuilt as its old description
				// followed by a Property/Summary table. A retired child gets only a name cell,
				// plus a warning when its replacement cannot be found.
				builder.setLength(0);
				for (Prop child : category.children) {
					if (builder.length() == 0) {
						builder.append(category.getDescription());
						builder.append("<table class='data-table'>");
						builder.append("<tr><td><b>Property</b></td><td><b>Summary</b></td></tr>");
					}
					builder.append("<tr><td>" + "<font>" + child.getName() + "</td>");
					if (child.isRetired()) {
						if (getProp(child.replacedWith) == null) {
							Log.warning(child.replacedWith + " does not exist");
						}
						continue;
					}
					builder.append("<td>" + child.getTimeLabel() + "</td></tr>");
				}
				builder.append("</table>");
				category.setDescription(builder.toString());
			}
		}
		watch.report("Finished. We have " + map.allProps.getSize() + " properties");

		// Programmatic and AAII props are added after the single-child pass.
		addProgramatic(map);

		addAAII(fundamentalFields, map);
		watch.report("Now added AAII props," + map.allProps.getSize() + " properties");
		return map;
	}

	/**
	 * Copies each singleton whose classifications mention "backtest". The category name is the
	 * prop code, so getProp finds the matching prop, and copy(map) registers it as owner + ":" +
	 * code.
	 */
	protected PropMap fillBxProp(PropMap map) {
		for (PropCat category : singletons) {
			if (category.classifications != null && category.classifications.contains("backtest")) {
				Prop prop = getProp(category.getName());
				prop.copy(map);
			}
		}
		return map;
	}

	@Override
	protected void setupConstants() {
		// The superclass constants are set up first; then the sheet is loaded that create will
		// read.
		super.setupConstants();
		String file = StockData.getMProps();
		watch.report("Loaded fundemental fields");
		morningstarTable = TsvLoader.load(file, false);
	}

	/**
	 * Thresholds are strict: 81 to 100 is "Normally"/standard, over 50 up to 80 is
	 * "Majority"/frequent, over 10 up to 50 is "Some"/irregular, and anything else above 0 is "A
	 * Few"/rare. For example, 50 gives "Some".
	 */
	private Frequency addFreq(StringBuilder builder, double freqVal) {
		Frequency frequency = null;
		if (freqVal > 0) {
			String str = null;
			if (freqVal > 80) {
				str = "Normally";
				frequency = Frequency.standard;
			} else if (freqVal > 50) {
				str = "Majority";
				frequency = Frequency.frequent;
			} else if (freqVal > 10) {
				str = "Some";
				frequency = Frequency.irregular;
			} else {
				str = "A Few";
				frequency = Frequency.rare;
			}
			builder.append("<b>" + str + "</b> reported");
		}
		return frequency;
	}

	/**
	 * Keywords stay a comma-separated string, so "growth" plus "daily" becomes "growth,daily".
	 */
	private void addKeyword(Prop child, String val) {
		if (StringUtil.isBlank(child.keywords)) {
			child.keywords = val;
		} else {
			child.keywords = child.keywords + "," + val;
		}
	}

	/**
	 * Registers key_1Q through key_8Q, with labels such as "3 Quarters Ago".
	 */
	private void genQs(Prop child) {
		child.copy("1Q", "1 Quarter Ago");
		for (int i = 2; i < 9; i++) {
			String name = i + " Quarters Ago";
			child.copy(i + "Q", name);
		}
	}

	private void genTs(Prop child) {
		child.copy("T12M", "Trailing 12 months");
	}

	/**
	 * Registers key_1Y through key_7Y.
	 */
	private void genYears(Prop child) {
		child.copy("1Y", "1 Year Ago");
		for (int i = 2; i < 8; i++) {
			String name = i + " Years Ago";
			child.copy(i + "Y", name);
		}
	}
}
