/*
 * Checks DateUtil: parsing typed dates, pure dates without a time of day, formatting ranges and
 * periods, and counting years. The formats depend on the default locale, so each test switches to
 * US and calls DateUtil.reset. Afterwards the saved locale is restored and reset runs again.
 */
package eye.util;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DateUtilTest {
	private Locale locale;

	@Before
	public void useUsFormats() {
		locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		// reset makes DateUtil rebuild its formats for the locale just set.
		DateUtil.reset();
	}

	@After
	public void restoreFormats() {
		Locale.setDefault(locale);
		DateUtil.reset();
	}

	@Test
	public void parsesWhatUsersType() {
		assertEquals(DateUtil.getPureDate(), DateUtil.parseUserDate(" Today "));
		// A bare year parses to January 1 at noon, 12 hours past the start of the server date.
		assertEquals(DateUtil.parseServer("2019-01-01").getTime() + DateUtil.ONE_HOUR * 12, DateUtil.parseUserDate("2019").getTime());
		// A two-digit year 19 gives the same date as 2019.
		assertEquals(DateUtil.parseUserDate("2019"), DateUtil.parseUserDate("19"));
		assertEquals(DateUtil.getPure(DateUtil.parseServer("2021-03-15")), DateUtil.parseUserDate("3/15/21"));
		// A long run of digits is taken as epoch milliseconds.
		assertEquals(new Date(1600000000000L), DateUtil.parseUserDate("1600000000000"));
		// phrases go through jchronic, towards the past, and come back pure
		assertEquals(DateUtil.addDays(DateUtil.getPureDate(), -1), DateUtil.parseUserDate("yesterday"));
		assertEquals(DateUtil.addDays(DateUtil.getPureDate(), -3), DateUtil.parseUserDate("3 days ago"));
		assertEquals(DateUtil.getPure(DateUtil.parseServer("2020-03-03")), DateUtil.parseUserDate("March 3 2020"));
		assertNull(DateUtil.parseUserDate("  "));
		try {
			DateUtil.parseUserDate("xyzzy");
			fail();
		} catch (UserException e) {
			// The flag marks this as an expected user error.
			assertTrue(e.expected);
		}
	}

	@Test
	public void getPureCopiesAndLeavesTheArgument() {
		// Three hours into the day, so not pure.
		Date morning = new Date(DateUtil.parseServer("2021-03-15").getTime() + DateUtil.ONE_HOUR * 3);
		Date pure = DateUtil.getPure(morning);
		assertTrue(DateUtil.isPure(pure));
		// getPure did not change its argument.
		assertFalse(DateUtil.isPure(morning));
		Date copy = new Date(morning.getTime());
		assertTrue(DateUtil.isSameDay(copy, pure));
		assertEquals("the arguments keep their time", morning, copy);
	}

	@Test
	public void rangesFormatsAndPeriods() {
		Date mar3 = DateUtil.parseUserDate("3/3/21"), mar17 = DateUtil.parseUserDate("3/17/21");
		// When both ends fall in the same month and year, the range shares them; different years
		// spell out both ends.
		assertEquals("Mar 3 to 17, 2021", DateUtil.format(mar3, mar17));
		assertEquals("Dec 3, 2020 to Mar 17, 2021", DateUtil.format(DateUtil.parseUserDate("12/3/20"), mar17));
		assertEquals("? to Mar 17, 2021", DateUtil.format(null, mar17));
		// Ranges that touch on one day do not overlap when the second starts on the first's end;
		// starting a day earlier does overlap, with null as an open end.
		assertFalse(DateUtil.isRangeOverlapping(mar3, mar17, mar17, null));
		assertTrue(DateUtil.isRangeOverlapping(mar3, mar17, DateUtil.addDays(mar17, -1), null));
		assertTrue(DateUtil.isWithin(mar17, mar3, mar17));
		assertFalse(DateUtil.isInOrder(mar17, null, mar3));
		// 400 days shows years and months but not the leftover days; 0 days gives an empty string.
		assertEquals("1 year, 1 month", DateUtil.formatPeriod(400));
		assertEquals("1 month, 14 days", DateUtil.formatPeriod(45));
		assertEquals("", DateUtil.formatPeriod(0));
		// Whole years are counted first, then the rest in days over 365. 2020-01-01 to 2021-01-01
		// is one year, and January through June 2021 adds 31+28+31+30+31+30 = 181 days. All 547
		// days over 365 would give a different number.
		assertEquals(1 + 181 / 365.0, DateUtil.numYears(DateUtil.parseServer("2020-01-01"), DateUtil.parseServer("2021-07-01")), 1e-9);
		// A mid-month date goes back to the last day of the month before.
		assertEquals(DateUtil.parseUserDate("2/28/21"), DateUtil.roundDownToEndOfMonth(DateUtil.parseUserDate("3/15/21")));
		assertEquals("2021-03-03-to-2021-03-17", DateUtil.formatServer(mar3, mar17));
		assertEquals(28, DateUtil.getLastDayInMonth(java.time.LocalDate.of(2021, 2, 1)));
	}
}
