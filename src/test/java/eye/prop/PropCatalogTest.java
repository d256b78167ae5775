package eye.prop;

import static org.junit.Assert.*;

import eye.service.ServiceEnv;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The prop catalog built from mprops.tsv, looked up as the editor does.
 */
public class PropCatalogTest {

	static EditorPropService props;

	@BeforeClass
	public static void setUp() {
		ServiceEnv.setEnv(new ServiceEnv());
		props = PropLookupService.get();
	}

	static List<String> suggest(String phrase) {
		ArrayList<Prop> list = new ArrayList<Prop>();
		props.addSuggestions(list, phrase, OpType.wildcardOp);
		List<String> names = new ArrayList<String>();
		for (Prop p : list) {
			names.add(p.getName());
		}
		return names;
	}

	@Test
	public void catalogFromSheet() {
		assertTrue(props instanceof MorningstarPropService);
		// T12M rows give 8 quarters, T12M and 7 years, never the plain name
		Prop sales = props.getProp("Sales_T12M");
		assertEquals("Sales T12M", sales.getLabel());
		assertEquals("Trailing 12 months", sales.getTimeLabel());
		assertEquals("Sales", sales.getRootName());
		assertEquals("dollars", sales.getUnit());
		assertEquals(Prop.Frequency.standard, sales.frequency);
		assertEquals(16, sales.category.children.size());
		assertNull(props.getProp("Sales"));
		assertEquals(15, props.getProp("Debt_1Q").category.children.size());
		assertNotNull(props.getProp("Debt_7Y"));
		assertNull(props.getProp("Debt_T12M"));
		// a blank unit repeats the row above (EPS, $)
		assertEquals("dollars", props.getProp("Dividends_1Y").getUnit());
		assertEquals(Prop.Frequency.frequent, props.getProp("Dividends_1Y").frequency);
		// units set the op type, an "Is" name makes a boolean
		assertSame(props.getProp("IsDividendPayer"), props.getProps(OpType.boolOp).get("IsDividendPayer"));
		assertSame(props.getProp("FiscalYearEnd"), props.getProps(OpType.dateOp).get("FiscalYearEnd"));
		assertNull(props.getProps(OpType.numOp).get("FiscalYearEnd"));
		// global rows, led by their global category
		Prop index = props.getProp("MktReturn");
		assertTrue(index.global);
		assertEquals("Market: Index Return", index.getTreeName());
		assertTrue(index.keywords.endsWith("global"));
		// replaced, retired, institutional and skipped rows
		Prop old = props.getProp("OldMargin");
		assertTrue(old.isReplaced() && old.isHidden());
		assertTrue(old.getDescription().contains("Replaced by ProfitMargin_T12M"));
		Prop earn = props.getProp("EarnYield");
		assertTrue(earn.isRetired() && !earn.isReplaced());
		assertTrue(props.getProp("SalesGrowth").isInstitutional);
		assertNull(props.getProp("CashFlowItems"));
		// single-child categories are dropped
		assertNull(props.getProp("Price").category);
		assertNull(props.getThisEntity().cats.get("Price"));
		assertNotNull(props.getThisEntity().cats.get("Sales"));
	}

	@Test
	public void getAndGuess() {
		// "!a, b" registers old names
		Prop growth = props.getProp("SalesGrowth");
		assertSame(growth, props.guessProp("RevGrowth"));
		assertSame(growth, props.getProp("RevenueGrowth"));
		assertSame(growth, props.guessProp("salesgrowth"));
		assertSame(props.getProp("MarketCap"), props.guessProp("market cap"));
		assertSame(props.getProp("PERatio"), props.guessProp("p/e ratio"));
		// phrase matching: each piece at a word start
		assertEquals("NetIncome_1Q", props.guessProp("NetInc").getName());
		assertEquals("NetIncome_1Q", props.getByPhrase("netincome").getName());
		assertEquals("NetIncome", props.guessByAnyPhrase("NetIncome").getRootName());
		assertEquals("Debt", props.guessByAnyPhrase("total debt").getRootName());
		assertNull(props.guessByAnyPhrase("total sales"));
		assertNull(props.guessProp("12:30"));
		assertNull(props.guessProp("zz"));
	}

	@Test
	public void suggestions() {
		// a phrase ending in "t" also tries the T12M variant, which comes first
		List<String> profit = suggest("profit");
		assertEquals("ProfitMargin_T12M", profit.get(0));
		assertTrue(profit.contains("ProfitMargin_3Q"));
		// a time code keeps its own props; a single 1Q hit brings in its category
		List<String> debt = suggest("debt 1q");
		assertEquals("Debt_1Q", debt.get(0));
		assertEquals(15, debt.size());
		assertEquals(List.of("EPS_2Y"), suggest("eps_2y"));
		// acronyms and labels are keys too; retired props are never offered
		assertEquals(List.of("MarketCap"), suggest("mc"));
		List<String> d = suggest("div");
		assertEquals("DividendYield", d.get(0));
		assertTrue(d.contains("Dividends_T12M"));
		assertTrue(suggest("earn").isEmpty());
		assertTrue(suggest("old").isEmpty());
	}

	@Test
	public void ownerQualified() {
		List<String> ibm = suggest("ibm:net");
		assertEquals("IBM:NetIncome_T12M", ibm.get(0));
		assertTrue(ibm.contains("IBM:NetIncome_5Y"));
		Prop p = props.guessProp("ibm:NetIncome_5Y");
		assertEquals("IBM", p.owner.getName());
		assertEquals("IBM:Net Income 5Y", p.getFormattedValue());
		assertSame(p, props.getProp("IBM:NetIncome_5Y"));
		// global props are not offered for an owner
		assertTrue(suggest("ibm:index").isEmpty());
		assertTrue(suggest("1x:sales").isEmpty());
	}

	@Test
	public void backtestMaps() {
		// B1..B9 hold copies of the single-child props classified "backtest"
		assertEquals(List.of("B1:Price"), suggest("b1:pri"));
		Prop pe = props.getProp("B3:PERatio");
		assertEquals("P/E Ratio", pe.getLabel());
		assertEquals("B3", pe.owner.getName());
		assertTrue(props.isBx(pe.owner));
		assertNotNull(props.getProp("B1:IsDividendPayer"));
		assertNull(props.getProp("B1:DividendYield"));
		assertNull(props.getProp("B1:Sales_1Q"));
	}

	@Test
	public void labelsAndCustomProps() {
		assertEquals("Sales 1Q", NameInfo.getLabel("plot_Sales_1Q"));
		assertEquals("Market Cap", NameInfo.getLabel("detail_plot-red_MarketCap-score"));
		assertEquals("my var", NameInfo.getLabel("my_var"));
		// unknown X_ and Z_ names become global custom props
		Prop x = props.getProp("X_IsCheap");
		assertEquals("IsCheap", x.getLabel());
		assertTrue(x.global);
		assertSame(x, props.getProps(OpType.boolOp).get("X_IsCheap"));
		assertEquals("Margin", NameInfo.getLabel("Z_Margin"));
		Prop qd = props.getProp("Qd_WIKI_AAPL");
		assertTrue(qd instanceof QdProp);
		assertEquals("WIKI_AAPL", qd.getLabel());
		assertSame(qd, props.getProps(OpType.numOp).get("Qd_WIKI_AAPL"));
		Prop fred = props.getProp("Fred_GDP");
		assertTrue(fred instanceof FredProp);
		assertEquals("GDP", fred.getLabel());
		assertSame(props.getThisEntity(), fred.owner);
		assertNull(props.getProp("Nope"));
	}
}
