package eye.prop;

/**
 * An economic series named by its code after "Fred_", such as "Fred_GDP"; a global number
 * labelled with the code.
 */
public class FredProp extends Prop {

	public FredProp(String name) {
		super(name, OpType.numOp);
		setLabel(name.substring("Fred_".length()));
		source = "Fred";
		global = true;
	}
}
