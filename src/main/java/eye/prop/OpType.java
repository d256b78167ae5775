package eye.prop;

/**
 * The kind of value a prop holds; wildcardOp stands for any kind when looking props up.
 */
public enum OpType {
	numOp, boolOp, dateOp, wildcardOp
}
