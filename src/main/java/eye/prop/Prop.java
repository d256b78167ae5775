/*
 * A Prop is a named, labelled property held by a PropMap, with a unit, an operation type, a
 * source, an optional category and an optional time code. copy(timeCode, timeLabel) derives
 * time-suffixed variants, and copy(PropMap) moves a clone into another map under an owner-prefixed
 * name. register puts a prop into its owner's map and its category's children, while setOwner also
 * files it by operation type. setMUnit maps sheet unit codes to a display unit and label and picks
 * the operation type.
 */
package eye.prop;

import eye.swing.Sizes;
import eye.util.ExceptionUtil;
import eye.util.Hidable;
import eye.util.LabeledObject;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Prop extends LabeledObject implements Hidable, Cloneable {

	public static boolean HIDE_AAII = true;

	public static enum Frequency {
		standard, frequent, irregular, rare
	}

	/**
	 * Groups related props; register adds each prop that points at the category to children.
	 */
	public static class PropCat extends LabeledObject {

		public List<Prop> children = new ArrayList<>();

		public String classifications;

		public void add(Prop prop) {
			children.add(prop);
		}

		/**
		 * The description is appended as-is, so it must already be valid HTML.
		 */
		public String toHtml() {
			StringBuilder builder = new StringBuilder();
			builder.append("<div itemscope itemtype='http://schema.org/Property'>");
			builder.append("<title>" + getLabel() + "</title>");
			builder.append("<h1 itemprop='name'>" + getLabel() + "</h1>");
			builder.append(description);
			return builder.toString();
		}

		@Override
		public void toPrettyString(String indent, StringBuilder builder) {
			super.toPrettyString(indent, builder);
			builder.append(children);
		}

		@Override
		public String toString() {
			return getLabel();
		}

		@Override
		protected String getTypeSuffix() {
			return "PropCat";
		}

	}

	public static final String AAII = "AAII";

	public static final String SEP = ":";

	/**
	 * Colour used in the institutional-only heading that MorningstarPropService appends to
	 * descriptions.
	 */
	public static String institutionalPropRefText = "#018F91";

	public OpType opType;
	public PropMap owner;

	private String unit;

	protected String shortLabel;

	public String keywords;

	private String unitLabel;

	public PropCat category;

	public String source;
	public boolean isInstitutional;

	/**
	 * time suffix appended to the name, such as 1Q or T12M
	 */
	public String timeCode;

	/**
	 * might be something like T12M - Trailing 12 Months
	 */
	private String timeLabel;

	public boolean global;
	public String replacedWith;

	public Frequency frequency;

	public Prop() {
	};

	public Prop(PropMap owner, String name, String label, String description, OpType opType, PropCat category) {
		setName(name);
		this.opType = opType;
		this.owner = owner;
		this.category = category;
		setLabel(label);
		setDescription(description);
	}

	public Prop(String name, OpType opType) {
		assert name != null;
		setName(name);
		this.opType = opType;
	}

	public Prop becomeGlobal() {
		global = true;
		return this;
	}

	/**
	 * For owner "X" and name "sales", the clone becomes "X:sales". setOwner runs before the
	 * rename, and register runs after it.
	 */
	public Prop copy(PropMap newOwner) {
		Prop clone;
		try {
			clone = (Prop) clone();
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
		clone.setOwner(newOwner);
		clone.setName(newOwner.getOwner() + SEP + getName());
		clone.register();
		return clone;
	}

	/**
	 * copy, append  _timeCode to name
	 */
	public Prop copy(String timeCode, String timeLabel) {
		Prop clone;
		try {
			clone = (Prop) clone();
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
		clone.setName(getName() + "_" + timeCode);
		clone.setLabel(clone.shortLabel + " " + timeCode);
		clone.setTimeLabel(timeLabel);
		clone.timeCode = timeCode.intern();		
		clone.frequency = frequency;
		if (replacedWith != null) {
			clone.replacedWith = clone.replacedWith + "_" +  timeCode;
		}
		clone.register();
		return clone;
	}

	public String getFormattedValue() {
		if (isThisOwner()) {
			return getLabel();
		}
		return owner.getName() + SEP + getLabel();
	}

	/**
	 * Removes "_" + timeCode: for "rev_1Q", 6 - (1 + 2) leaves 3 characters, "rev".
	 */
	public String getRootName() {
		if (isTimeCoded()) {
			return getName().substring(0, getName().length() - (1 + timeCode.length()));
		}
		return getName();
	}

	public String getTimeLabel() {
		return timeLabel;
	}

	/**
	 * The owner prefix shows only for non-global props owned by a map that is not "this".
	 * Time-coded props show their short label followed by the time label.
	 */
	public String getToolTip() {
		StringBuilder builder = new StringBuilder();
		builder.append("<h4>");
		if (!global) {
			if (owner != null && !owner.isThis()) {
				builder.append(owner.getLabel() + SEP);
			}
		}

		if (getTimeLabel() != null) {
			builder.append(shortLabel);
			if (getTimeLabel() != null) {
				builder.append(", " + getTimeLabel());
			}

		} else {
			builder.append(getLabel());
		}
		builder.append("</h4>");
		builder.append(getDescription());
		return Sizes.wrapInHtml(400, builder);
	}

	public String getTreeName() {
		if (shortLabel == null) {
			return getLabel();
		}
		return shortLabel;
	}

	public String getUnit() {
		return unit;
	}

	public String getUnitLabel() {
		return unitLabel;
	}

	public boolean isAAII() {
		return source != null && source.equals(AAII);
	}

	@Override
	public boolean isHidden() {
		return isRetired() || HIDE_AAII && isAAII();
	}

	public boolean isImport() {
		return false;
	}

	/**
	 * When a unit label is set, only "X of 100" and "X%" count; without one, a label ending in "
	 * rank", in any case, counts.
	 */
	public boolean isOutOf100() {
		if (unitLabel != null) {
			switch (unitLabel) {
			case "X of 100":
			case "X%":
				return true;
			}
		} else {
			return StringUtils.endsWithIgnoreCase(getLabel(), " rank");
		}
		return false;
	}

	/**
	 * A "#" value marks the prop retired without naming a replacement.
	 */
	public boolean isReplaced() {
		return replacedWith != null && !replacedWith.startsWith("#");
	}

	public boolean isRetired() {
		return replacedWith != null;
	}

	public boolean isThisOwner() {
		return owner == null || owner.isThis();
	}

	public boolean isTimeCoded() {
		return timeCode != null;
	}

	/**
	 * A prop already registered under the same name is always replaced; a warning is logged unless
	 * the old one is an auto prop and neither prop is AAII.
	 */
	public void register() {
		Prop prev = (Prop) owner.allProps.get(getName());
		if (prev != null) {
			if (prev.isAAII() || isAAII() || source == null) {
				Log.warning("Why do we still have aaii prop " + prev);
			} else if (PropLookupService.get().isAuto(prev.getName())) {
				// auto props are overwritten without a warning
			} else {
				Log.warning("Why are we overwriting prop " + prev.toPrettyString() + "? (source=" + prev.source + ")" + " with " + toPrettyString() + source, "controlTree");
			}
		}
		owner.put(this);
		if (category != null) {
			category.add(this);
		}
	}

	/**
	 * also registers this prop under a previous name
	 */
	public void registerUsingOldName(String oldName) {
		// Writes straight into the name map, so only lookup by the old name is added; the category
		// and typed maps are not touched.
		owner.allProps.getMap().put(oldName, this);
	}

	/**
	 * Every unit defaults to numOp; "T/F" switches to boolOp and "Date" to dateOp. "%" gives label
	 * "X%" and unit "1 to 100". An unknown code is kept trimmed, with a warning, and the unit
	 * label is left as it was.
	 */
	public void setMUnit(String unit) {
		assert unit != null;
		unit = unit.trim();
		opType = OpType.numOp;
		switch (unit) {
		case "%":
			unitLabel = "X%";
			this.unit = "1 to 100";
			return;
		case "Number Of Days":
			unitLabel = "X days";
			this.unit = "days";
			return;
		case "$":
			unitLabel = "$X";
			this.unit = "dollars";
			return;
		case "T/F":
			unitLabel = "X?";
			this.unit = "True/False";
			opType = OpType.boolOp;
			return;
		case "Code":
		case "Ratio":
		case "*":
			this.unit = unit;
			return;
		case "Date":
			opType = OpType.dateOp;
			this.unit = "date";
			return;
		}
		Log.warning(unit + " not handled");
		this.unit = unit;
		assert this.unit != null;
	}

	public void setTimeLabel(String timeLabel) {
		this.timeLabel = timeLabel;
	}

	public void setTreeName(String treeName) {
		this.shortLabel = treeName;
	}

	/**
	 * Only the listed phrases set a unit label; any other unit leaves the previous label in place.
	 */
	public void setUnit(String unit) {
		this.unit = unit;
		switch (unit) {
		case "dollars":
		case "dollars per share":
			unitLabel = "$X";
			return;
		case "percent":
		case "percent of sales":
		case "percent to sales":
			unitLabel = "X%";
			return;
		case "millions of shares":
		case "shares in millions":
			unitLabel = "Xm";
			return;
		case "dollars in millions":
			unitLabel = "Xm";
			return;
		case "0-100, 100 being best":
			unitLabel = "X of 100";
			return;

		}
	}

	public String toHtml() {
		if (isThisOwner()) {
			return "<HTML>" + getLabel();
		}
		return "<HTML><b>" + owner.getName() + "</b>" + SEP + getLabel();
	}

	@Override
	public void toPrettyString(String indent, StringBuilder builder) {
		builder.append(getName() + SEP + opType + ", " + source);
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	protected String getTypeSuffix() {
		return "Prop";
	}

	/**
	 * opType must already be set: numOp, boolOp and dateOp props also go into the matching typed
	 * map, and any other value throws.
	 */
	protected void setOwner(PropMap owner) {
		this.owner = owner;
		owner.allProps.put(this);
		assert opType != null;
		switch (opType) {
		case numOp:
			owner.numProps.put(this);
			return;
		case boolOp:
			owner.boolProps.put(this);
			return;
		case dateOp:
			owner.dateProps.put(this);
			return;
		}
		throw ExceptionUtil.throwUnsupported(opType);
	}
}
