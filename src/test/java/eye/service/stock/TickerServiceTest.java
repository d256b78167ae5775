/*
 * Tests ticker lookups that TickerService builds from tables served by the stub download host.
 * StockFixture.start clears the global services in setUp, so the first TickerService.get in each
 * test loads the tables again. Lookups go by id, by symbol, by company name, by symbol on a date
 * and by a SYMBOL@YEAR form. The tests also cover how a miss on an unknown id forces a reload, how
 * a failed first load is retried, and how volume decides between tickers active on the same date.
 */
package eye.service.stock;

import static eye.service.stock.StockFixture.day;
import static org.junit.Assert.*;

import eye.service.stock.TickerService.Ticker;
import eye.util.UserException;

import java.net.ServerSocket;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** Tickers from the download host's tables. */
public class TickerServiceTest {

   @Before
   public void setUp() throws Exception {
      StockFixture.start();
   }

   @Test
   public void lookupsBySymbolIdCompanyAndDate() throws Exception {
      TickerService ts = TickerService.get();
      // A plain symbol resolves to its current ticker id, and normalize gives the same id straight
      // from the symbol.
      assertEquals("s-HPQ-2O2", ts.getTickerBySymbol("HPQ").getId());
      assertEquals("s-A-7E", ts.getTickerBySymbol("A").getId());
      assertEquals("s-HPQ-2O2", TickerService.normalize("HPQ"));
      // getTickerBySymbol also accepts a ticker id in place of a symbol.
      assertEquals("RTX Corp", ts.getTickerBySymbol("s-RTX-5NO").getCompany());
      // An unknown id gives null, not an exception.
      assertNull(ts.getTickerById("s-NONE-0X"));
      // Company lookup matches several spellings of a company's name; the second argument is left
      // null in all three calls.
      assertEquals("s-MSFT-3K1", ts.getTickerByCompany("Microsoft Corporation", null).getId());
      assertEquals("s-HPQ-2O2", ts.getTickerByCompany("Hewlett Packard", null).getId());
      assertEquals("s-RTX-5NO", ts.getTickerByCompany("United Technologies Corporation", null).getId());
      // an earlier symbol from ticker_table and one from symbol-mapping.tsv
      Ticker hwp = ts.getTickerOnDate("HWP", day("2000-06-01"));
      assertEquals("s-HPQ-2O2", hwp.getId());
      assertEquals("HWP", hwp.getSymbol());
      // A symbol matched only on an earlier date keeps that earlier symbol on the returned ticker,
      // and the ticker reports itself delisted.
      assertTrue(hwp.isDelisted());
      assertEquals("s-XOM-6T2", ts.getTickerOnDate("J", day("1970-06-01")).getId());
      assertTrue("dates load on first use", ts.getTickerById("s-LEH-2L9").isDelistedBefore(day("2009-01-02")));
      assertTrue(ts.getTickerById("s-LEH-2L9").isDelisted());
      assertFalse(ts.getTickerById("s-LEH-2L9").isActiveOn(day("2009-01-02")));
   }

   @Test
   public void symbolAtYear() {
      TickerService ts = TickerService.get();
      // SYMBOL@YEAR picks the ticker that held the symbol in that year. The symbol part is not
      // case-sensitive, and one symbol gives different ids for two different years.
      assertEquals("s-DELL-1DL", ts.getTickerBySymbol("DELL@2010").getId());
      assertEquals("s-DELL-4DT", ts.getTickerBySymbol("dell@2020").getId());
      assertEquals("FB", ts.getTickerBySymbol("FB@2015").getSymbol());
      // A non-numeric year and a second @ are both rejected with a UserException marked expected;
      // the loop checks each bad form in turn.
      for (String bad : new String[] { "DELL@20x", "DELL@2010@2011" }) {
         try {
            ts.getTickerBySymbol(bad);
            fail(bad);
         } catch (UserException e) {
            assertTrue(e.expected);
         }
      }
   }

   @Test
   public void requireOnDateTellsKnownFromUnknownSymbols() throws Exception {
      TickerService ts = TickerService.get();
      // A symbol with a suffix still resolves on a date when its ticker was active.
      assertEquals("s-DELL-4DT", ts.requireTickerOnDate("DELL-X", day("2020-06-01")).getId());
      try {
         // A known symbol on a date when none of its tickers is active gets the "not an active
         // ticker" message. A symbol with no ticker at all gets "cannot import" followed by the
         // symbol.
         ts.requireTickerOnDate("DELL", day("2015-06-01"));
         fail();
      } catch (UserException e) {
         assertTrue(e.getMessage(), e.getMessage().contains("not an active ticker"));
      }
      try {
         ts.requireTickerOnDate("ZZZQ", day("2015-06-01"));
         fail();
      } catch (UserException e) {
         assertTrue(e.getMessage(), e.getMessage().contains("cannot import ZZZQ"));
      }
   }

   @Test
   public void listsAndGuesses() throws Exception {
      TickerService ts = TickerService.get();
      // parse splits a comma-separated list and keeps its order. It also accepts a company name,
      // and a name with no match gives an empty list.
      List<Ticker> two = ts.parse("HPQ,MSFT");
      assertEquals(2, two.size());
      assertEquals("s-MSFT-3K1", two.get(1).getId());
      assertEquals("s-MSFT-3K1", ts.parse("Microsoft").get(0).getId());
      assertTrue(ts.parse("Nothing Like It Corp").isEmpty());
      // no date: the listed company wins over the delisted one
      assertEquals("s-T-9C3", ts.guessBySymbolAndCompany("T", "AT&T", null).getId());
      // no overlap: a guess chooses from both lists but leaves the symbol's tickers as they were
      assertEquals("s-XOM-6T2", ts.guessBySymbolAndCompany("T", "Exxon Mobil", day("1970-06-01")).getId());
      assertEquals("s-T-2WK", ts.getTickerOnDate("T", day("1970-06-01")).getId());
      // guessTickerFromId resolves an id that is not in the tables to an existing ticker.
      assertEquals("s-HPQ-2O2", ts.guessTickerFromId("s-HWP-9ZZ", null).getId());
   }

   @Test
   public void volumePicksTheBestOfActiveTickers() throws Exception {
      TickerService ts = TickerService.get();
      // Each symbol's date is one on which exactly two of its tickers are active. getTickerOnDate
      // must pick the one whose volume on that date is at least the other's.
      for (String symbol : new String[] { "T", "JPM", "GOOG" }) {
         Date date = day(symbol.equals("GOOG") ? "2014-05-01" : symbol.equals("T") ? "2005-12-15" : "1998-06-01");
         Ticker best = ts.getTickerOnDate(symbol, date);
         Set<String> ids = new HashSet<String>();
         for (Ticker t : ts.getAllTickersForSymbol(symbol)) {
            if (t.isActiveOn(date)) {
               ids.add(t.getId());
               assertTrue(symbol, ts.getVolume(best, date) >= ts.getVolume(t, date));
            }
         }
         assertEquals(symbol, 2, ids.size());
      }
   }

   @Test
   public void unknownIdReloadsTheTables() {
      // A miss on an unknown id marks the tables stale, so the next get returns a new service that
      // has loaded the rows again.
      TickerService first = TickerService.get();
      assertNull(first.getTickerRow("s-NEW-1ZZ"));
      TickerService second = TickerService.get();
      assertNotSame(first, second);
      assertTrue(second.getTickerRow("s-A-7E") != null);
      // at most one reload in 30 minutes
      assertNull(second.getTickerRow("s-NEW-1ZZ"));
      assertSame(second, TickerService.get());
   }

   @Test
   public void failedFirstLoadIsRetriedByTheNextGet() throws Exception {
      String url = System.getProperty("eye.download.url");
      // Binding a socket to port 0 and then closing it leaves a local port with nothing listening,
      // so the first load fails to connect.
      ServerSocket closed = new ServerSocket(0);
      closed.close();
      System.setProperty("eye.download.url", "http://127.0.0.1:" + closed.getLocalPort());
      // The real URL is restored in finally; the next get then succeeding shows that the failed
      // load was not kept.
      try {
         TickerService.get();
         fail();
      } catch (RuntimeException expected) {
      } finally {
         System.setProperty("eye.download.url", url);
      }
      assertEquals("s-HPQ-2O2", TickerService.get().getTickerBySymbol("HPQ").getId());
   }

   @Test
   public void realTimePriceFromTheServer() {
      TickerService ts = TickerService.get();
      // A listed ticker gets a positive price from the server, while the other ticker, queried
      // with the flag false, gives NaN and no exception.
      assertTrue(ts.getRealTimePrice(ts.getTickerBySymbol("HPQ"), true) > 0);
      assertTrue(Double.isNaN(ts.getRealTimePrice(ts.getTickerBySymbol("ENRNQ"), false)));
   }
}
