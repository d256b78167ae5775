/*
 * Holds jregex patterns, built once when the class loads, for recognising variable names, prop
 * codes, numbers, percents, basis points, booleans and dates. It also has helpers that test or
 * strip plot, detail and ref naming prefixes. getLabel combines them: it reduces a name to its
 * base, asks PropLookupService for a label when the base looks like a prop or variable, and
 * otherwise turns underscores into spaces.
 */
package eye.prop;

import eye.service.ServiceEnv;
import eye.util.StringUtil;
import eye.util.logging.Log;

import jregex.Pattern;

public class NameInfo {
	public static final int MAX_AUTO_SUGGEST = 100;
	

	/**
	 * Reads varContent, so it gives the intended pattern only after init has set it; "plot" yields
	 * "(plot-[A-Za-z0-9_%]*)".
	 */
	public static String getAdminPrefix(String prefix) {
		return "(" + prefix + "-" + varContent + ")";
	}
	public static Pattern numberPart; 
	
	public static Pattern var;

	public static Pattern varRef;
	public static Pattern varBody;

	public static Pattern prop;

	public static Pattern number, bool, date, percent, basePoints;

	private static String varContent;

	static {
		init();
	}

	/**
	 * "plot-red_sales-score" loses everything up to the first "_" and then "-score", giving
	 * "sales"; "plot_detail_eps" gives "eps".
	 */
	public static String getBaseName(String name) {
		if (name.startsWith("detail_")) {
			name = name.substring("detail_".length());
		}
		if (name.startsWith("plot-")) {
			int x = name.indexOf("_");
			if (x == -1) {
				ServiceEnv.get().report("Bad variable:" + name + " needs an _");				
				return name;
			}
			name = name.substring(x + 1);
		} else {
			name = name.replace("plot_detail_", "");
			name = name.replace("plot_", "");
		}
		name = name.replace("-score", "");
		name = name.replace("-filter", ""); 
		return name;
	}


	public static String getLabel(String name) {
		try {
			
			String baseName = getBaseName(name);

			// && binds tighter than ||, so any base matching var is looked up, while a
			// prop-pattern match also needs Java normal form.
			if (StringUtil.isJavaNormalForm(baseName) && NameInfo.prop.matches(baseName) || var.matches(baseName)) {
				// try prop first
				Prop prop = PropLookupService.get().getProp(baseName);
				if (prop != null) {
					return prop.getLabel();
				}
			}

			return baseName.replace("_", " ");
		} catch (Throwable e) {
			Log.severe(e);
			return name;
		}
	}

	public static void init() {
		varContent = "[A-Za-z0-9_%]*";

		String varPattern = "([a-z]" + varContent + ")" + "|" + getAdminPrefix("plot") + "|" + getAdminPrefix("assert") + "|" + getAdminPrefix("plot-[a-z0-9]");

		var = new Pattern(varPattern);
		varBody = new Pattern(varContent);
		number = new Pattern("[-]?([.]|[0-9]|[,])+[kmbtq]?");
		percent = new Pattern("[0-9,]+[%]");
		basePoints = new Pattern("[0-9,]+bp");
		numberPart = new Pattern("(-|[,]|[0-9]|[.])*");
		// Allows an optional uppercase prefix ending in ":" before an uppercase-led code.
		prop = new Pattern("(([A-Z]*)|(B[1-9])[:])?[A-Z]+[A-Za-z0-9.a_]*"); // format Exchange:Ticker or BankName:PROPERTY
		bool = new Pattern("(true)|(false)");
		date = new Pattern("[0-9]{1,2}[/-][0-9]{1,2}[/-](19|20)\\d\\d");
	}

	public static boolean isDetail(String name) {
		if (name.startsWith("detail_") || name.startsWith("plot_detail_") || name.startsWith("plot-red") || name.startsWith("plot-green_")) {
			return true;
		}
		return false;
	}

	public static boolean isPlotted(String name) {
		return name.startsWith("plot_") || name.startsWith("plot-") || name.startsWith("monte-");
	}

	public static boolean isRef(String name) {
		return name.startsWith("ref-") || name.startsWith("meta-ref-");
	}

	/**
	 * "plot_sales" becomes "sales"; a plotted name with no "_" comes back whole, because indexOf
	 * gives -1.
	 */
	public static String stripPlot(String l) {
		if (isPlotted(l)) {
			int p = l.indexOf("_");
			return l.substring(p + 1);
		}
		return l;
	}
}
