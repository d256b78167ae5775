package eye.util;

/**
 * A named object with its own label and a description for the user.
 */
public abstract class LabeledObject extends NamedObject {

	private String label;

	protected String description;

	public String getDescription() {
		return description;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
