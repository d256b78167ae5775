/*
 * Loads a table of stock tickers from a remote metadata file, wraps each row in a Ticker, and
 * answers lookups by id, symbol, symbol on a date, and company name. doInit fetches the table
 * through getTable, appends backtest rows and fills tickersById. The symbol, all-symbols,
 * company-word, star id and volume indexes are built lazily on first use, and the symbol indexes
 * also take in shadow copies from extra tables. When several tickers match, chooseBest prefers
 * those active on the given date and then the highest average daily volume. A lookup of an unknown
 * row can rebuild and replace the whole service from freshly fetched data.
 */
package eye.service.stock;

import com.google.common.base.Stopwatch;
import com.google.common.collect.HashMultimap;

import eye.data.stock.StockData;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.transfer.DiskCacheService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.FetchService;
import eye.transfer.HttpConnectionService;
import eye.transfer.TsvLoader;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.HasAliases;
import eye.util.HasId;
import eye.util.Namable;
import eye.util.NamedMap;
import eye.util.PrettyPrintable;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang3.StringUtils;

public class TickerService extends EyeService {

	public static final String CAT_INDEX = "cat-index";
	/**
	 * Set to true by the no-argument constructor only when assertions are enabled; when true,
	 * getTickerById returns null for unknown ids instead of guessing from the symbol inside the
	 * id.
	 */
	public static boolean USE_STRICT_IDS;
	public static String ROW_ID = "row-id";

	// cache all the tickers for quick lookup by ticker id
	private HashMap<String, Ticker> tickersById;

	// cache the primary ticker of each symbol for quick lookup by symbol
	private NamedMap<Ticker> tickersBySymbol;

	// cache all the tickers of each symbol for quick lookup by symbol
	private ArrayListValuedHashMap<String, Ticker> allTickersBySymbol;

	// the datatable of all the tickers
	public EyeTable tickers;

	// pre-process the words in tickers and companies
	private HashMultimap<String, Ticker> byCompany;

	/**
	 * Average daily volume table with one row per ticker id and one column per year once
	 * ensureTickersbyVolume has renamed the headers; loaded on first use.
	 */
	private EyeTable tickersbyVolume;

	/**
	 * When true, createAllTickersBySymbol stops after the extra ticker table and skips the
	 * StockData symbol mapping.
	 */
	private boolean ignoreEmilyTickers;

	/**
	 * Non-system, non-ETF tickers keyed by star id, built on the first findByStarId call.
	 */
	private HashMap<String, Ticker> tickersByStarId;

	/**
	 * The ticker_table metadata, laid out as ticker id, symbol, begin date and end date, which
	 * addExtraTickers turns into shadows.
	 */
	private EyeTable extraTickers;
	
	/**
	 * Static, so it affects every instance: true lets getTable reuse a copy fetched today, false
	 * forces a fetch now; getTickerRow clears it and nothing shown sets it back.
	 */
	private static boolean USE_CACHED_TICKERS=true;

	public TickerService() {
		// The assert evaluates useStrict only when assertions are enabled, so USE_STRICT_IDS
		// becomes true in that mode alone.
		assert useStrict();
		globalService = true; 
		useLazyInit = true;
	}

	/**
	 * Creates a non-global, eagerly initialized ticker service.
	 */
	public TickerService(boolean ignoreEmilyTickers) {
		super();
		this.ignoreEmilyTickers = ignoreEmilyTickers;
		useLazyInit = false; 
		globalService = false;
	}

	/**
	 * Returns the running shared service, starting it if it is absent or failed at init, and makes
	 * sure its table has loaded. A service whose table is still null or empty after ready() is
	 * closed before throwing, so the next call starts over instead of reusing it.
	 */
	public static TickerService get() {
		TickerService service = ServiceUtil.getServiceIfStarted(TickerService.class);
		if (service == null || service.isErrorOnInit()) {
			assert !USE_LAZY_INIT || ServiceUtil.checkWait();
			service = ServiceUtil.requireService(TickerService.class);
		}
		if (service.tickers == null) {
			service.ready();
			if (service.tickers == null) {
				service.close();
				throw new IllegalStateException("Why are tickers null?");
			}
			if (service.tickers.getRowCount() == 0) {
				service.close();
				throw new IllegalStateException("Why are tickers null?");
			}
		}
		return service;
	}

	public static String normalize(String symbol) {
		// Ids containing an underscore pass through untouched; anything else is resolved as a
		// symbol or id and replaced by the ticker's id, and an unknown one raises a UserException.
		if (symbol == null || symbol.contains("_"))
			return symbol;
		TickerService tickerService = TickerService.get();
		assert tickerService != null;
		Ticker ticker = tickerService.getTickerBySymbol(symbol);
		if (ticker == null)
			throw new UserException("Cannot find ticker id " + symbol, true);
		return ticker.getId();
	}

	/**
	 * Lower-cases a company name and strips punctuation and filler words so names can be matched
	 * word by word. Padding with spaces lets word-bounded patterns like " inc " hit the first and
	 * last words. Example: "Apple Inc." becomes " apple inc. ", the dot becomes a space, " inc "
	 * is removed, and trim leaves "apple". The repeats of " corp " after the comma step catch
	 * words that only became bounded then: "Acme Corp, Ltd" ends as "acme". "holdings" and
	 * "enterprises" are removed even inside longer words.
	 */
	public static String removeFillerWordsAndLowerCase(String company) {
		company = " " + company + " ";
		company = company.toLowerCase();
		String out = company.replace(" and ", " ")
				.replace(" & ", " ")
				.replace(".", " ")
				.replace("'", "")
				.replace("-", " ")
				.replace(" of ", " ")
				
				.replace(" companies", " ")
				
				.replace(" corp ", " ")
				.replace(" co ", " ")
				.replace(" inc ", " ")
				.replace(" company ", " ")
				.replace(" corp ", " ")
				.replace(" inc ", " ")
				
				.replace(",", " ")
				.replace(" the ", " ")
				.replace(" incorporated ", " ")
				.replace(" corporation ", " ")
				.replace(" corp ", " ")
				.replace(" international ", " ")
				.replace(" intl ", " ")
				.replace(" group ", " ")
				.replace(" ltd ", " ")
				.replace("holdings", " ")
				.replace("holding", " ")
				.replace("enterprises", "")
				
				.trim();
		return out;
	}

	/**
	 * Prints each ticker whose best positive yearly value, across columns 1 onward, stays under
	 * 5000, then a summary. Example: a row with 0, 1200 and 3000 has best 3000, so it is printed
	 * and counted; a row with no positive value has best 0 and is also counted in zeroCount.
	 */
	public static void reportOnVolume(EyeTable vol) {
		int badCount = 0;
		int lower = 1;
		int higher = 5000;
		int zeroCount = 0;
		for (int row = 0; row < vol.getRowCount(); row++) {
			double bestValue = 0;
			for (int col = lower; col < vol.getColumnCount(); col++) {
				double value = vol.getDouble(row, col);
				if (value > 0)
					bestValue = Math.max(bestValue, value);
			}
			if (bestValue < higher) {
				String id = (String) vol.getValueAt(row, 0);
				Ticker ticker = TickerService.get().getTickerById(id);
				if (ticker == null) {
					System.out.println("Missing company");
				} else {
					System.out.println("For " + ticker.getCompany());
				}
				System.out.println(vol.toPrettyStringRow(row, false));
				badCount++;
				if (bestValue == 0) {
					zeroCount++;
				}
			}
		}
		System.out.println("can eliminate " + badCount + " out of " + vol.getRowCount() + ". No values at all for " + zeroCount
				+ " tickers");

	}

	/**
	 * Delegates to the primary symbol index, which also holds shadow symbols that had no primary
	 * ticker.
	 */
	public void fillPrefixKeys(String word, List target, int threshold) {
		ready();
		ensureTickersBySymbol().fillPrefixKeys(word, target, threshold);
	}

	/**
	 * Returns null when no ticker's company words contain every cleaned word of the name;
	 * otherwise chooseBest picks among the matches for the date.
	 */
	public Ticker getTickerByCompany(String inputName, Date date) {
		ready();
		Set<Ticker> guesses = getPossibleCompanies(inputName);
		if (guesses == null) {
			return null;
		}
		return chooseBest(new ArrayList<Ticker>(guesses), date);
	}

	/**
	 * A miss on an id starting with "s-" falls back to guessTickerFromId unless USE_STRICT_IDS is
	 * set, so the result may carry a different id than the one asked for.
	 */
	public Ticker getTickerById(String id) {
		ready();
		if (id == null)
			return null;
		assert id.startsWith("s-") : id + " is not valid";
		assert tickersById.size() > 0;
		assert tickers != null : "Tickers should never by null";
		if (StringUtil.isEmpty(id)) {
			return null;
		}
		Ticker ticker = tickersById.get(id);
		if (ticker == null) {
			if (id != null && id.startsWith("s-")) {
				if (USE_STRICT_IDS) {
					return null;
				} else
					return guessTickerFromId(id, null);
			} else {
				return null;
			}
		}
		return ticker;
	}

	/**
	 * Accepts three forms: SYMBOL@YEAR, a plain symbol, or a ticker id, which is anything starting
	 * with "s-". Splitting with limit -1 keeps trailing empty parts, so "IBM@" still yields two
	 * parts and then fails the year pattern.
	 */
	public Ticker getTickerBySymbol(String symbol) {
		ready();
		ensureTickersBySymbol();
		if (symbol.contains("@")) {
			String parts[] = symbol.split("[@]", -1);
			// 2 parts mean only one "@"
			if(parts.length>2) {
				throw new UserException("Sorry, do not yet support multiple modifiers of tickers.", true);
			}
			String date_str=parts[1];
			// The year must match the class [1,2] followed by three digits, for example "1999";
			// the symbol part is upper-cased and resolved to the ticker active on that date.
			if(date_str.matches("[1,2]\\d\\d\\d")) {
				Date date=DateUtil.parseUserDate(date_str);
				return getTickerOnDate(parts[0].toUpperCase(),date);
			}else {
				throw new UserException("Cannot parse " +symbol, true);
			}
		} else {
			assert tickers != null;
			if (StringUtil.isEmpty(symbol)) {
				return null;
			}
			if (isTicker(symbol)) {
				// Upper-case symbols of two or more characters get an exact lookup among primary
				// tickers; single letters and mixed or lower case go through getAnyMatch on the
				// upper-cased text.
				if (symbol.length() > 1 && StringUtils.isAllUpperCase(symbol)) {
					return ensureTickersBySymbol().get(symbol.toUpperCase());
				} else {
					symbol = symbol.toUpperCase();
					return ensureTickersBySymbol().getAnyMatch(symbol);
				}
			} else
				return getTickerById(symbol);
		}
	}

	/**
	 * Returns a readable placeholder instead of null when the id is unknown.
	 */
	public String getTickerName(String id) {
		ready();
		Ticker t = getTickerById(id);
		if (t == null) {
			return "Unknown ticker id:" + id;
		}
		return t.getSymbol();
	}

	/**
	 * Keeps the tickers for the symbol, shadows included, that are active on the date; several
	 * survivors go to chooseBest and none gives null. With a null date only tickers without an end
	 * date count as active.
	 */
	public Ticker getTickerOnDate(String symbol, Date date) {
		ready();
		List<Ticker> options = getAllTickersForSymbol(symbol);
		if(options==null)
			return null;
		List<Ticker> current = new ArrayList<Ticker>();
		for (Ticker ticker : options) {
			if (ticker.isActiveOn(date)) {
				current.add(ticker);
			}
		}

		if (current.size() > 1) {
			return chooseBest(current, date);
		} else if (current.size() == 1) {
			return current.get(0);
		} else {
			return null;
		}
	}

	public Collection<Ticker> getTickers() {
		ready();
		return tickersById.values();
	}

	/**
	 * Reads the volume column for the year of the date. The year is clamped: before 1995 reads
	 * 1995, the current year reads the previous year, and a null date reads 2000. Example: a date
	 * in 1990 reads column "1995".
	 */
	public double getVolume(Ticker t, Date date) {
		ready();
		String id = t.getId();
		EyeTable volume = ensureTickersbyVolume();
		int closestYear = 2000;
		if (volume.getRowById(id) == null) {
			if (id.matches(".*\\d.*"))
				return 0;// this is an artificial ticker
			Log.severe(t.toHandle() + id + " should have a volume row");
			return 0;
		} else {
			if (date != null) {
				int year = DateUtil.getYear(date);
				// our data don't go back any further than 1995
				if (year < 1995)
					year = 1995;
				if (year == DateUtil.getCurrentYear()) {
					year = year - 1;
				}
				closestYear = year;
			}
			return ((Number) volume.getValueById(id, closestYear + "")).doubleValue();
		}
	}

	/**
	 * Combines symbol and company evidence. If only one source has matches, chooseBest takes
	 * those; if both do, tickers found by both win, and when they share none the lists are merged
	 * for chooseBest. Ticker equality is by id, so a shadow and its original count as the same
	 * ticker in the intersection.
	 */
	public Ticker guessBySymbolAndCompany(String query, String company, Date date) {
		ready();
		Set<Ticker> options = getPossibleCompanies(company);
		ensureTickersBySymbol();
		List<Ticker> candidates = allTickersBySymbol.get(query);
		if (options == null && candidates == null) {
			return null;
		}
		if (options == null) {
			return chooseBest(new ArrayList<Ticker>(candidates), date);
		}
		if (candidates == null) {
			return chooseBest(new ArrayList<Ticker>(options), date);
		}
		Collection<Ticker> intersection = CollectionUtils.intersection(options, candidates);
		if (intersection.size() > 0) {
			return chooseBest(new ArrayList<Ticker>(intersection), date);
		} else {
			candidates = new ArrayList<Ticker>(candidates);
			candidates.addAll(options);
			return chooseBest(candidates, date);
		}

	}

	/**
	 * Tries the query as a symbol or id first, and only then as a company name with no date
	 * preference.
	 */
	public Ticker guessTicker(String query) {
		ready();
		Ticker direct = getTickerBySymbol(query);
		if (direct != null)
			return direct;
		return getTickerByCompany(query, null);
	}

	/**
	 * Takes the text between the first and second dash of the id and looks it up as a symbol, on
	 * the date if one is given. Example: "s-IBM-123" gives start 2 and end 5, so "IBM"; an id with
	 * fewer than two dashes returns null.
	 */
	public Ticker guessTickerFromId(String query, Date date) {
		ready();
		Log.config("Cannot find " + query + " switching to backup method now", "data");
		int start = query.indexOf("-") + 1;
		int end = query.indexOf("-", start);
		if (start > 0 && end > 0) {
			String symbol = query.substring(start, end);
			if (date == null) {
				return getTickerBySymbol(symbol);
			} else {
				return getTickerOnDate(symbol, date);
			}

		}

		return null;
	}

	@Override
	public boolean isCritical() {
		return true;
	}

	/**
	 * Any string not starting with "s-" counts as a symbol; this and isTickerId are exact
	 * complements.
	 */
	public boolean isTicker(String t) {
		return !t.startsWith("s-");
	}

	public boolean isTickerId(String t) {
		return t.startsWith("s-");
	}

	/**
	 * A comma means a list, parsed by the symbol index; otherwise a single guess is wrapped in a
	 * list, which is empty when nothing matches.
	 */
	public List<Ticker> parse(String query) {
		ready();
		if (query.contains(",")) {
			return (List<Ticker>) ensureTickersBySymbol().parseList(query, true);
		}
		Ticker ticker = guessTicker(query);
		if (ticker == null) {
			return new ArrayList<Ticker>();
		}
		return ListUtil.create(ticker);
	}

	@Override
	public <T extends EyeService> T ready() {
		super.ready();
		assert tickers != null;
		return (T) this;
	}

	/**
	 * if you are expecting the ticker to be there, use this so you get an
	 * exception and not a null pointer exception.
	 */
	public Ticker requireTickerBySymbol(String symbol) {
		Ticker ticker = getTickerBySymbol(symbol);
		if (ticker == null) {
			throw new IllegalStateException(symbol + " should be a valid stock symbol");
		}
		return ticker;
	}
	/** ticker symbols can only be for tickers that are active at some point during the time range*/
	public Ticker requireTickerOnDate(String symbol, Date date) {
		// Keeps the prefix before "-" as StringUtil.getPrefix returns it, so text like "IBM-123"
		// is looked up as "IBM". On failure the message lists every known ticker for that symbol,
		// shadows included, so the user can see which periods exist.
		String simpleSymbol=StringUtil.getPrefix(symbol, "-");
		Ticker result=getTickerOnDate(simpleSymbol, date);
		if(result==null) {
			// we don't have it at any time, or the date is incorrect
			ensureTickersBySymbol();
			List<Ticker> allForSymbol=allTickersBySymbol.get(simpleSymbol);
			if(!allForSymbol.isEmpty()) {
				throw new UserException("Sorry, "+simpleSymbol+" was not an active ticker on "+DateUtil.displayFormat.format(date)+"\n We have the following tickers for that symbol: "
						+allForSymbol, true);
			}else
				throw new UserException("Sorry, we cannot import "+simpleSymbol+", as we don't have data for that ticker", true); 
		}else return result;
	}

	/**
	 * Adds a shadow for each row of a table laid out as ticker id, symbol, begin and end. The id
	 * is matched exactly first, then by star id, and unmatched rows are only logged. Each shadow
	 * goes into allTickersBySymbol, and becomes the primary for its symbol only when none exists
	 * yet, so real tickers, which ensureTickersBySymbol inserts earlier, keep their place.
	 */
	protected void addExtraTickers(EyeTable extra) {
		int symbolIndex = 1;
		int idIndex = 0;
		for (int row = 0; row < extra.getRowCount(); row++) {
			// ticker_id, symbol, min_used, max_used
			String id = (String) extra.getValueAt(row, idIndex);
			String symbol = (String) extra.getValueAt(row, symbolIndex);
			int beginIndex=2;
			Date begin=extra.getDate(row, beginIndex);
			int endIndex=3;
			Date end=extra.getDate(row, endIndex);
			assert tickersById.size() > 0;
			Ticker ticker = tickersById.get(id);
			if (ticker == null) {
				ticker = findByStarId(id);
			}
			if (ticker == null) {
				Log.warning("Missing ticker with id " + id + " new symbol " + symbol);
			} else {
				Ticker copy = ticker.createShadow(symbol);
				if(begin!=null)
					copy.begin=begin;
				if(end!=null)
					copy.end=end;
				// Runs after the row's dates are applied, since the widened dates are derived once
				// from whatever begin and end hold; if only one date was given, the other stays
				// null because ensureBeginAndEndDates reads the row only when both are null.
				copy.ensureAlmostBeginAndEndDates();
				allTickersBySymbol.put(symbol, copy);
				if (tickersBySymbol.get(symbol) == null) {
					tickersBySymbol.put(copy);
				}
			}
		}
	}

	/**
	 * Dependent services are readied before the fetch. Rows B1 through B10 with sector "System"
	 * are appended before createTickersById so they become Tickers too, and that sector keeps them
	 * out of the star id index. The extra ticker table is fetched here but applied only when the
	 * symbol index is built.
	 */
	protected void doInit() {
	
		StopWatch watch = new StopWatch(this,false);
		watch.start();
		FetchService.get().ready();
		DiskCacheService.get().ready();
		watch.report("Checked services",false);
		tickers = getTable("");
		watch.report("Tickers yaml loaded",false);
		tickers.init();
		assert tickers.getValueAt(0, 2) != null; 
		watch.report("Finished getting the data",false);
		if (tickers.getRowCount() == 0) {
			throw new IllegalStateException("Cannot start ticker service, empty table");
		}
		int N_BACKTESTS = 11;
		for (int b = 1; b < N_BACKTESTS; b++) {
			tickers.addRowWithNulls("B" + b, "B" + b, null, null, "Backtest 1", "System", "System",
					"An imported Stock Screener Backtest, treated as if it is Ticker.");
		}
		createTickersById();
		watch.report("Finished populating map",false);
		getExtraTickersForIds();
	}

	/**
	 * Loads the volume table once and cuts each header after column 0 to the four characters
	 * following the AverageDailyVolume_ prefix, so "AverageDailyVolume_2003" becomes "2003", the
	 * form getVolume asks for.
	 */
	protected EyeTable ensureTickersbyVolume() {
		if (tickersbyVolume == null) {
			EyeTable volume = getTable("average_daily_volume");
			assert volume.useIndex;
			assert volume.getRowById("s-A-7E") != null;
			assert volume.getRowCount() > 20;
			final String CLEAN = "AverageDailyVolume_";
			int start = CLEAN.length();
			int end = start + 4;
			ArrayList<String> columns = volume.getColumnNames();
			// Do this to make the column easier to read
			for (int col = 1; col < volume.getColumnCount(); col++) {
				String oldName = columns.get(col);
				String newName = oldName.substring(start, end);
				columns.set(col, newName);
			}
			tickersbyVolume = volume;
		}
		return tickersbyVolume;
	}

	protected EyeTable getExtraTickersForIds() {
		if (extraTickers == null) {
			extraTickers = getTable("ticker_table");
			assert !extraTickers.useIndex;
		}
		return extraTickers;
	}

	@Override
	protected void init() {
		// Only one retry is made; a second failure propagates, and an interrupted wait rethrows
		// the first failure.
		try {
			doInit();
		} catch (Throwable t) {
			// the data files may be in the middle of being regenerated,
			// so wait a few seconds and try once more.
			Log.info("Retrying Ticker Server startup to avoid chocking if we are in the middle of updating files");
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				throw t;
			}
			doInit();
		}
	}

	/**
	 * Returns what the all-symbols index holds for the symbol, real tickers and shadows together.
	 */
	List<Ticker> getAllTickersForSymbol(String symbol) {
		ensureTickersBySymbol();
		return allTickersBySymbol.get(symbol);
	}

	/**
	 * On a miss, at most once per 30 minutes across all instances, because the stopwatch is
	 * static, it builds a fresh service that bypasses the day cache, swaps it in, and retries
	 * there. The stopwatch restarts before that retry, so a miss in the replacement does not
	 * trigger another rebuild. Failures are reported and leave row null, and the warning flag is
	 * reset in every case.
	 */
	Object[] getTickerRow(String id) {
		Object[] row = tickers.getRowById(id);
		if (row == null) {
			try {
			if (lastCheckedTickers == null || lastCheckedTickers.elapsed(TimeUnit.MINUTES) > 30) {
				Log.info("Reset Ticker Service due to unknown row and checked last "+lastCheckedTickers);
				lastCheckedTickers = Stopwatch.createStarted();
				USE_CACHED_TICKERS=false;
				ServiceUtil.suppressNextWaitCheck();
				TickerService newService=new TickerService();
				HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING=true; // don't bother us with an event thread report while this is going on
				TickerService replacement=ServiceUtil.replaceService(newService,true);
				row=replacement.getTickerRow(id);
			}
			}catch(Throwable t) {
				ServiceEnv.adminReport(t);
			}finally {
				HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING=false;
			}
		}
		return row;
	}

	private static Stopwatch lastCheckedTickers;

	/**
	 * Indexes an extra name for an existing id under its cleaned words, so "Hewlett Packard" also
	 * finds that ticker through "hewlett" and "packard".
	 */
	private void addCompanyName(String companyName, String id) {
		Ticker ticker = getTickerById(id);
		String[] words = TickerService.removeFillerWordsAndLowerCase(companyName).split(" +");
		for (String w : words) {
			if (StringUtil.hasContent(w)) {
				byCompany.put(w, ticker);
			}
		}
	}

	/**
	 * Builds the symbol to all tickers index: every real ticker under its own symbol, then shadows
	 * from the extra ticker table, then, unless ignoreEmilyTickers is set, shadows from the
	 * StockData symbol mapping TSV. It must run once, after tickersBySymbol exists, because
	 * addExtraTickers writes into both maps.
	 */
	private void createAllTickersBySymbol() {
		assert allTickersBySymbol == null;
		allTickersBySymbol = new ArrayListValuedHashMap<String, Ticker>();
		Collection<Ticker> list = tickersById.values();
		Iterator<Ticker> iterator = list.iterator();
		while (iterator.hasNext()) { 
			Ticker t = iterator.next();
			allTickersBySymbol.put(t.getSymbol(), t);
		}
		addExtraTickers(getExtraTickersForIds());
		if(ignoreEmilyTickers)
			return;
		String symbolMapping = StockData.getSymbolMapping();
		assert symbolMapping.getBytes().length > 1000;
		EyeTable mapping = TsvLoader.load(symbolMapping, false);
		assert mapping.getRowCount() > 4;
		addExtraTickers(mapping);
	}

	/**
	 * The LinkedHashMap keeps table order, which decides the primary ticker for a shared symbol
	 * and the order of real tickers in allTickersBySymbol; a later row with the same id replaces
	 * the earlier one.
	 */
	private void createTickersById() {
		tickersById = new LinkedHashMap<String, Ticker>();
		for (int row = 0; row < tickers.getRowCount(); row++) {
			Object[] data = tickers.getRow(row);
			if (data != null) {
				Ticker ticker = new Ticker(data);
				tickersById.put(ticker.getId(), ticker);
			}
		}
	}

	/**
	 * Maps each cleaned word of every company name to its tickers, built on first use;
	 * getPossibleCompanies intersects these sets.
	 */
	private void ensureByCompanyMap() {
		if (byCompany == null) {
			byCompany = HashMultimap.create();
			Collection<Ticker> list = tickersById.values();
			for (Ticker ticker : list) {
				String[] words = TickerService.removeFillerWordsAndLowerCase(ticker.getCompany()).split(" +");
				for (String w : words) {
					if (StringUtil.hasContent(w))
						byCompany.put(w, ticker);
				}
			}
			addCompanyName("Hewlett Packard", "s-HPQ-2O2");
			addCompanyName("United Technologies Corporation", "s-RTX-5NO");
		}
	}

	/**
	 * The first ticker per symbol in table order becomes primary, and later ones appear only in
	 * allTickersBySymbol. The map is assigned before createAllTickersBySymbol because
	 * addExtraTickers writes into it.
	 */
	private NamedMap<Ticker> ensureTickersBySymbol() {
		if (tickersBySymbol == null) {
			tickersBySymbol = new NamedMap<TickerService.Ticker>();
			tickersBySymbol.useAcronyms = false;
			Collection<Ticker> list = tickersById.values();
			for (Ticker ticker : list) {
				if (!tickersBySymbol.containsKey(ticker.getName()))
					tickersBySymbol.put(ticker);
			}
			createAllTickersBySymbol();
		}
		return tickersBySymbol;
	}

	/**
	 * @param id
	 * @return a ticker with a matching star id, or null
	 */
	private Ticker findByStarId(String id) {
		// Built from real tickers only, skipping System and ETF sectors; when two share a star id
		// the later one replaces the earlier after a log entry.
		if (tickersByStarId == null) {
			Log.severe("Warning, resorting to lookup by MId");
			tickersByStarId = new HashMap<String, Ticker>();
			Collection<Ticker> list = tickersById.values();
			for (Ticker t : list) {
				if (t.isSystem())
					continue;
				if (t.isETF())
					continue;
				String starId = t.getStarId();
				if (tickersByStarId.get(starId) != null) {
					Log.severe("Why do we have two tickers with one morningstar id(" + starId + ")?:\n"
							+ tickersByStarId.get(starId).toDetailString() + "\nvs\n" + t.toDetailString());
				}
				tickersByStarId.put(t.getStarId(), t);
			}

		}
		// The query id is reduced to its star id the same way, so ids that differ only before the
		// suffix still match.
		return tickersByStarId.get(Ticker.getStarId(id));
	}

	/**
	 * Builds the metadata file name from the category, adding an underscore and the category when
	 * it is non-empty and a testing suffix outside production, then returns the "tickers" entry of
	 * that record.
	 */
	private EyeTable getTable(String catIndex) {
		if(catIndex.length()>0)
			catIndex="_"+catIndex;
		final String baseURL;
		if (ConnectionService.get().isProd())
			baseURL = System.getProperty("eye.download.url", "http://download.stockdata.example") + "/company_metadata" + catIndex + ".yyml.txt";
		else
			baseURL = System.getProperty("eye.download.url", "http://download.stockdata.example") + "/company_metadata" + catIndex + "_testing.yyml.txt";
		
		EyeTable result;
		// Locking on the interned URL makes concurrent fetches of the same file run one at a time
		// while different files proceed in parallel.
		synchronized (baseURL.intern()) {
			try {
			EyeRecord record;
			if(USE_CACHED_TICKERS) {
					Log.config("Fetching table from " + baseURL + " today","server");
					record = FetchService.get().getRecordCachedToday(baseURL, 10000);
			}else {
				Log.info("Fetching table from " + baseURL + " right now","server");
				record =EyeRecord.load(FetchService.get().getCached(baseURL, new Date()));
			}
			result = (EyeTable) record.require("tickers");
			}catch(IllegalStateException e) {
				Log.warning(e);
				throw new UserException("<HTML>Sorry, we are having trouble reaching our company metadata. <br>Try again, and if the situation does not resolve itself, contact support.",false);
			}
		}
		return result;
	}

	/**
	 * Intersects the ticker sets of each cleaned word, returning null as soon as the running set
	 * is empty. Example: "Coca-Cola Co" cleans to "coca cola", so the result holds tickers whose
	 * company words include both "coca" and "cola". An empty name cleans to the single word "",
	 * which matches nothing and gives null.
	 */
	private Set<Ticker> getPossibleCompanies(String inputName) {
		String[] words = removeFillerWordsAndLowerCase(inputName).split(" +");
		if (words.length == 0) {
			return null;
		}
		ensureByCompanyMap();
		Set<Ticker> possible = null;
		for (String word : words) {
			Set<Ticker> candidates = byCompany.get(word);
			if (possible == null) {
				possible = candidates;
			} else {
				possible = SetUtils.intersection(candidates, possible);
			}
			if (possible == null || possible.size() == 0) {
				return null;
			}
		}
		return possible;
	}

	/**
	 * Always returns true so it can sit inside an assert; the side effect happens only when
	 * assertions run.
	 */
	private boolean useStrict() {
		TickerService.USE_STRICT_IDS = true;
		return true;
	}

	/**
	 * One ticker table row seen as a ticker, with a symbol that differs from the row's when it is
	 * a shadow. Equality and hash use only the id, so shadows equal their source. Dates are parsed
	 * lazily from the row and widened by 60 days each way for activity checks.
	 */
	public static class Ticker implements HasAliases, HasId,Namable,PrettyPrintable,Cloneable {
		private Object row[];
		private Boolean delisted;

		private Date begin;
		private Date end;
		private Date almostBegin;// 60 days earlier
		private Date almostEnd; // 60 days later
		public transient String notes; // used for soft warnings
		// allows for multiple symbols per id.
		private String symbol;
		// is this really the true ticker identifier?
		private boolean shadow;
		

		public Ticker(Object row[]) {
			this.row = row;
			this.symbol = (String) row[TickerService.SYMBOL_INDEX];
		}
		
		public static String getStarId(String tickerId) {
			return StringUtil.getSuffix(tickerId, "-");
		}

		public Ticker createShadow(String newSymbol) {
			// The copy shares its source's row array, so company, sector and description stay the
			// same; only symbol, shadow flag, delisted and dates differ.
			Ticker copy=new Ticker(row);
			copy.delisted=true;//all shadow tickers are old tickers
			copy.symbol=newSymbol;
			copy.shadow=true;
			return copy;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			return getId().equals(((Ticker) obj).getId());
		}

		@Override
		public String[] getAliases() {
			return new String[] { getId(), getCompany() };
		}

		public String getAutoSuggestText() {
			String name = getCompany();
			String truncated = StringUtil.cutOff(name, 20);
			return getSymbol() + " (" + truncated + ")";
		}

		public Date getBegin() {
			ensureBeginAndEndDates();
			return begin;
		}

		/** The Company Name */
		public String getCompany() {
			return (String) row[TickerService.COMPANY_INDEX];
		}

		/** the Company description */
		public String getDescription() {
			return (String) row[TickerService.DESCRIPTION_INDEX];
		}

		public Date getEnd() {
			ensureBeginAndEndDates();
			return end;
		}

		public String getExchange() {
			return (String) row[TickerService.EXCHANGE_INDEX];
		}

		public String getHtmlLabel() {
			return getCompany() + "<font color='#555555'>(" + getSymbol() + ")</font>";
		}

		@Override
		public String getId() {
			return (String) row[0];
		}

		@Override
		public String getLabel() {
			return getSymbol();
		}

		@Override
		public String getName() {
			return getSymbol();
		}

		public String getNote() {
			return notes;
		}

		/** The Sector */
		public String getSector() {
			return (String) row[TickerService.SECTOR_INDEX];
		}

		public String getStarId() {
			return getStarId(getId());
		}

		public String getSymbol() {
			assert symbol!=null;
			return symbol;
		}

		@Override
		public int hashCode() {
			return getId().hashCode();
		}

		/** has data purchased for that ticker for that date*/ 
		public boolean isActiveOn(Date date) {
			// A null date asks whether the ticker is still open, meaning it has no end date;
			// otherwise the date must fall from 60 days before begin to 60 days after end, as
			// DateUtil.isInOrder judges it. Example: a ticker that ended on some day still counts
			// as active 59 days later.
			if (date == null) {
				return getEnd() == null;
			} else {
				ensureBeginAndEndDates();
				return DateUtil.isInOrder(almostBegin, date, almostEnd);
			}
		}

		public boolean isDelisted() {
			// this has to be cached
			if (delisted == null) {
				assert getDescription() != null : getId() + " is missing description";
				if (getDescription() == null)
					return false;
				delisted = getDescription().startsWith("DELISTED");
			}
			return delisted;
		}

		public boolean isDelistedBefore(Date time) {
			if (getEnd() == null) {
				return false;
			} else
				return end.before(time);
		}

		public boolean isDelistedWellBefore(Date time) {
			// Compares the end plus 60 days, so a ticker ending 30 days before the time is
			// delisted before it but not well before.
			if (getEnd() == null) {
				return false;
			} else
				return this.almostEnd.before(time);
		}

		public boolean isETF() {
			String sector = getSector();
			if (sector == null)
				return false;
			return sector.contains("Exchange Traded Funds");
		}

		public boolean isLargeUSAExchange() {
			String exchange = getExchange();
			return exchange.equals("NAS") || exchange.equals("NYS") || exchange.equals("BATS") ||exchange.equals("ARCA");
		}

		public boolean isPrimary() {
			// Compares by identity with the symbol index entry, because equals would treat a
			// shadow and its primary, which share an id, as the same ticker.
			Ticker ticker = TickerService.get().tickersBySymbol.get(getSymbol());
			return (ticker == this);
		}
		public boolean isSystem() {
			String sector=getSector();
			if(sector==null)
				return false;
			return sector.equals("System");
		}
		public String toDetailString() {
			// Reads begin and end without loading them first, so it shows only dates already
			// loaded or set.
			StringBuilder fullDescription=new StringBuilder();
			fullDescription.append(toHandle()+" id: "+getId()+" "+DateUtil.format(begin, end)+" sector:"+getSector());
			if(shadow) {
				fullDescription.append(" shadow ");
			}
			return fullDescription.toString();
		}

		@Override
		public String toHandle() {
			return getCompany() + "(" + getSymbol() + ")";
		}

		@Override
		public String toString() {
			return toHandle();
		}

		@Override
		public void toPrettyString(String indent, StringBuilder result) {
			result.append(indent);
			result.append(getCompany() + "(" + getSymbol() + ")");
			if (isDelisted()) {
				result.append(" delisted");
			}
		}

		private void ensureAlmostBeginAndEndDates() {
			// Derives each widened date once; a value already set is kept even if begin or end
			// changes later.
			if (begin != null && almostBegin == null) {
				almostBegin = DateUtil.addDays(begin, -60);
			}
			if (end != null && almostEnd == null) {
				almostEnd = DateUtil.addDays(end, 60);
			}
		}

		private void ensureBeginAndEndDates() {
			// Reads both dates from the row only when neither is set; a shadow given one date by
			// addExtraTickers keeps the other null.
			if (begin == null && end == null) {
				begin = getDateCol(TickerService.BEGIN_INDEX);
				end = getDateCol(TickerService.END_INDEX);
				ensureAlmostBeginAndEndDates();

			}
		}

		/**
		 * Empty cells and unparsable text both give null, and parse errors are logged.
		 */
		private Date getDateCol(int col) {
			// protect against null values
			String text = (String) row[col];
			if (StringUtil.isEmpty(text))
				return null;
			try {
				return DateUtil.serverFormat.parse(text);
			} catch (ParseException e) {
				Log.severe(e);
				return null;
			}
		}
	}

	/**
	 * Column positions in the ticker table rows that Ticker wraps; column 0 holds the ticker id.
	 */
	protected static final int SYMBOL_INDEX = 1;
	protected static final int BEGIN_INDEX = 2;
	protected static final int END_INDEX = 3;
	protected static final int COMPANY_INDEX = 4;
	protected static final int SECTOR_INDEX = 5;
	protected static final int INDUSTRY_INDEX = 6;
	protected static final int COUNTRY_INDEX = 7;
	protected static final int EXCHANGE_INDEX = 8;
	protected static final int DESCRIPTION_INDEX = 9;

	/**
	 * With no date, the first non-delisted option wins, falling back to the first option. With a
	 * date, only options active then are kept, and several are ranked by getVolume; a tie keeps
	 * the earlier option because the comparison is strict. Example: A and B both at 3000 returns
	 * A, while B at 5000 would win.
	 */
	public Ticker chooseBest(List<Ticker> options, Date date) {
		if (options.size() == 1) {
			return options.get(0);
		} else if (options.size() == 0) {
			return null;
		}
		if (date == null) {
			for (int i = 0; i < options.size(); i++) {
				if (!options.get(i).isDelisted()) {
					return options.get(i);
				}
			}
			return options.get(0);
		} else {
			List<Ticker> actual = new ArrayList<Ticker>();
			for (Ticker ticker : options) {
				if (ticker.isActiveOn(date)) {
					actual.add(ticker);
				}
			}
			if (actual.size() == 0) {
				// not traded at this time
				return null;
			} else if (actual.size() == 1) {
				return actual.get(0);
			} else {
				Ticker best = null;
				double bestVolume = -1;
				for (Ticker ticker : actual) {
					double volume = getVolume(ticker, date);
					if (volume > bestVolume) {
						bestVolume = volume;
						best = ticker;
					}
				}
				return best;
			}
		}

	}

	/**
	 * Builds all lazy indexes up front, so later lookups find them ready.
	 */
	public void eagerSetup() {
		ready();
		ensureByCompanyMap();
		ensureTickersBySymbol();
		ensureTickersbyVolume();
	}

	/**
	 * When throwException is false, returns NaN instead of throwing and logs only failures that
	 * UserException does not mark as expected.
	 */
	public double getRealTimePrice(Ticker ticker, boolean throwException) {
		try {
			ready();
			return RealTimePriceService.get().getRealTimePrice(ticker);
		}catch(Throwable e) {
			if (throwException) {
				throw ExceptionUtil.wrap(e);
			} else {
				if(!UserException.isExpected(e))
					Log.warning("while parsing " + ticker.getSymbol() + "\n", e);
				return Double.NaN;
			}
		}
	}


}
