package eye.util;

/**
 * An object known by its name, which is also its label.
 */
public abstract class NamedObject implements Namable, PrettyPrintable {

	private String name;

	@Override
	public String getLabel() {
		return getName();
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Written as "Sales (Prop)": the name, then the kind of object.
	 */
	@Override
	public void toPrettyString(String indent, StringBuilder sb) {
		sb.append(indent).append(getName()).append(" (").append(getTypeSuffix()).append(")");
	}

	/**
	 * The kind of object, such as "Prop", shown after the name.
	 */
	protected abstract String getTypeSuffix();
}
