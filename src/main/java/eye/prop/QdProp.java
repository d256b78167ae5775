package eye.prop;

/**
 * A data series named by its code after "Qd_", such as "Qd_WIKI_AAPL"; a global number labelled
 * with the code.
 */
public class QdProp extends Prop {

	public QdProp(String name) {
		super(name, OpType.numOp);
		setLabel(name.substring("Qd_".length()));
		source = "Qd";
		global = true;
	}
}
