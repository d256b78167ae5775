/*
 * Holds the props of one entity in separate maps for booleans, numbers and dates, plus a combined
 * map. The create methods build Props whose names carry the owner prefix and whose op type follows
 * from the name. Each map created here keeps hidden props out of auto-suggest and indexes
 * time-coded props under their root name and short label.
 */
package eye.prop;

import eye.util.NamedMap;
import eye.util.NamedObject;
import eye.util.logging.Log;

import java.util.TreeMap;

public class PropMap<P extends Prop>  extends NamedObject {
	public static final String THIS = "This";
	public NamedMap<P> boolProps = createNamedMap();
	public NamedMap<P> numProps = createNamedMap();
	public NamedMap<P> allProps = createNamedMap();
	public NamedMap<P> dateProps = createNamedMap();
	private String owner;
	public NamedMap<Prop.PropCat> cats;

	public Prop create(String s, String shortName, String description, Prop.PropCat cat) {	
		return create(s, shortName, description, cat, true);
	}
	public Prop create(String s, String shortName, String description, Prop.PropCat cat, boolean register) {	
		// With owner "ABC", a name like "Sales" becomes "ABC:Sales" before the op type check, so
		// owner-qualified names that start with "Is" still count as numeric.
		if (owner!=null) {
			s = owner + ":" + s;
		}
		assert description!=null;
		if (description == null) {
			Log.warning("Property " + s + " does not have a description");
		}		
		OpType opType = OpType.numOp;
		// Only the "Is" prefixes yield boolOp; every other name is numeric, and dateOp is never
		// assigned here.
		if (s.startsWith("Is") || s.startsWith("X_Is") || s.startsWith("Z_Is")) {
			opType = OpType.boolOp;
		}		
		Prop p = new Prop(this, s, shortName, description, opType, cat);
		// Unregistered props are returned without being added to any index.
		if (register)
			p.register();
		return p;
	}

	public NamedMap<P> getMap(OpType opType) {
		switch(opType) {
		case boolOp:
			return boolProps;
		case numOp:
			return numProps;
		case wildcardOp:
			return allProps;
		case dateOp:
			return dateProps;
		default: throw new IllegalStateException(opType + " not supported");
		}
	}

	public String getOwner() {
		return owner;
	}

	public boolean isThis() {
		return THIS.equals(getName());
	}

	public void put(P p) {
		assert p.opType != null;
		// Only the prop's owner is set here; the prop is not inserted into any map.
		p.setOwner(this);
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	@Override
	public void toPrettyString(String tabs, StringBuilder sb) {
		sb.append(tabs);
		// Date props are left out of this dump.
		sb.append("======Boolean=======\n" + boolProps.toPrettyString()
				+ "\n======Number=======\n" + numProps.toPrettyString()
				+ "\n =========All===========\n" + allProps.toPrettyString());
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(boolProps.toPrettyString());
		sb.append("\n");
		sb.append(numProps.toPrettyString());
		return sb.toString();
	}
		
	@Override
	protected String getTypeSuffix() {
		return "Map";
	}

	protected NamedMap<P> createNamedMap() {
	    return new NamedMap<P>() {
			@Override
			public void addToAutoSuggest(TreeMap index, int versionCode, P prop) {
				if (prop.isHidden()) {
					return;
				}
				if (prop.isTimeCoded()) {
					addToAutoSuggest(prop.getRootName(), prop, index, versionCode);
					if (prop.getLabel() != null) {
						// Short-label entries get a version code 10000 higher than the root-name
						// entry for the same prop.
						versionCode += Math.pow(10, 4);
						addToAutoSuggest(prop.shortLabel, prop, index, versionCode);
					}					
				} else {
					super.addToAutoSuggest(index, versionCode, prop);			
				}
			}
	    };
	}
	
	
}
