/*
 * A NumberVodel holding a Double. It parses text with Double.valueOf, turns parse failures into a
 * UserParseException, formats the value as a percent or a decimal through NumberUtil, and stores
 * NaN as null.
 */
package eye.vodel.common;

import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.vodel.term.UserParseException;

public class DoubleVodel extends NumberVodel<Double> {
	
	public DoubleVodel() {
		
	}

	public DoubleVodel(String base, String label) {
		setName(base);
		setLabel(label);
	}

	public DoubleVodel(String base, String label, double num) {
		setName(base);
		setLabel(label);
		setValue(num, false);
	}



	@Override
	public String formatValue() {
		if (percent) {
			return NumberUtil.formatAsPercent(value);
		}
		return NumberUtil.formatDecimal(value); 	
	}
	@Override
	public String formatValueForEdit() {
		// A null value yields an empty string, so the edit field starts blank.
		if (value == null) {
			return "";
		}
		return  NumberUtil.formatDecimal(value); 
	}

	
	@Override
	public Double getStep() {
		// The step defaults to 1.0 on first read and is stored, so later reads return the same
		// value.
		if (step == null) {
			step = 1.0;
		}
		return step;
	}

	@Override
	public Double parse(String val) {
		// Empty input means no value, so null is returned instead of an error.
		if (StringUtil.isEmpty(val)) {
			return null;
		}
		try {
			return Double.valueOf(val);
		} catch (Exception t) {
			// Any other failure becomes a UserParseException naming the text; for example "1,5"
			// gives "1,5 cannot be parsed as a number".
			if (t instanceof UserException) {
				throw (UserException) t;
			}
			throw new UserParseException(val+" cannot be parsed as a number");
		}
	}

	@Override
	public void setValue(Double value, boolean originatedWithUser) {
		assert value == null || value instanceof Double;
		if (value != null) {
			// NaN is stored as null, so a NaN value counts as no value.
			if (Double.isNaN(value.doubleValue())) {
				value = null;
			}
		}
		super.setValue(value, originatedWithUser);

	}


}
