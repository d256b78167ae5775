/*
 * Static helpers that add to, compare, round, parse and format java.util.Date values in the JVM's
 * default time zone. Many methods normalize a date to "pure" form through makePure, which puts it
 * at local noon with zero minutes, seconds and milliseconds, so two times on the same local day
 * compare equal. Free text goes through parseUserDate: numeric shortcuts first, then the short
 * locale date format, then the Chronic natural-language parser with shared options that lean
 * toward past dates. asDate, toDate, toTime and getPure(String) all send strings down that path.
 * The formatters and Chronic options are mutable static fields shared by every caller; reset
 * rebuilds them all, including the "now" that Chronic resolves relative phrases against, which is
 * otherwise fixed when the class loads.
 */
package eye.util;

import com.mdimension.jchronic.Chronic;
import com.mdimension.jchronic.Options;
import com.mdimension.jchronic.tags.Pointer;
import com.mdimension.jchronic.utils.Span;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class DateUtil {

	/**
	 * 86,400,000 ms still fits in an int, so the int arithmetic is exact here; ONE_MONTH needs
	 * 1000L because 31 days is 2,678,400,000 ms, which is past Integer.MAX_VALUE. ONE_MONTH is
	 * always 31 days and ONE_YEAR always 365 days, with no leap years.
	 */
	public static final long ONE_DAY = 1000 * 60 * 60 * 24;
	public static final long ONE_MONTH = 1000L * 60 * 60 * 24 * 31;
	public static final long ONE_YEAR = 1000L * 60 * 60 * 24 * 365;

	public static final int ONE_MINUTE = 1000 * 60;
	public static final int ONE_HOUR = ONE_MINUTE * 60;

	/**
	 * The date-style formatters take the default locale and zone in effect when the class loads.
	 * defaultFormat is also the first parser parseUserDate tries.
	 */
	public static FastDateFormat displayFormat = FastDateFormat.getDateInstance(DateFormat.MEDIUM);
	public static FastDateFormat defaultFormat = FastDateFormat.getDateInstance(DateFormat.SHORT);

	public static FastDateFormat editFormat = FastDateFormat.getInstance("MM/dd/yyyy");
	public static FastDateFormat logFormat = FastDateFormat.getInstance("MMM dd, hh:mm:sss");
	public static FastDateFormat taskFormat = FastDateFormat.getInstance("hh:mm:ss");
	public static FastDateFormat displayNoYear = FastDateFormat.getInstance("MMM d");
	public static FastDateFormat serverFormat = FastDateFormat.getInstance("yyyy-MM-dd");

	public static FastDateFormat yearOnlyFormat = FastDateFormat.getInstance("yyyy");
	public static FastDateFormat monthFormat = FastDateFormat.getInstance("MMM yyyy");
	public static FastDateFormat monthAndDayFormat = FastDateFormat.getInstance("MMM dd");
	public static FastDateFormat monthOnlyFormat = FastDateFormat.getInstance("MMM");
	public static FastDateFormat dayInWeekFormat = FastDateFormat.getInstance("E M/dd");
	public static FastDateFormat weekInYearFormat = FastDateFormat.getInstance("yyyy, 'week' w");

	public static FastDateFormat splunkLoggingFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss:SSS");
	public static DateFormat displayTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	public static FastDateFormat BATCH_FORMAT = FastDateFormat.getInstance("h:mm:ss");
	private static Options options = new Options();

	static {
		// by default we will revert to assuming previous date instead of upcoming date for dates of the future
		options.setContext(Pointer.PointerType.PAST);
		// Chronic resolves relative phrases such as "last friday" against this moment, not against
		// the time of each call, until reset runs again.
		options.setNow(Calendar.getInstance());
	}

	/**
	 * Calendar.add on DAY_OF_YEAR carries over month and year boundaries and keeps the local time
	 * of day, so a DST change does not move the hour.
	 */
	public static Date addDays(Date date, int n) {
		Calendar cal = toCal(date);
		cal.add(Calendar.DAY_OF_YEAR, n);
		return cal.getTime();
	}

	/**
	 * Counts from the current instant with its time of day. addMonths(int) counts from today's
	 * noon instead.
	 */
	public static Date addDays(int n) {
		return addDays(new Date(), n);
	}

	public static Date addHours(Date date, int n) {
		Calendar cal = toCal(date);
		cal.add(Calendar.HOUR_OF_DAY, n);
		return cal.getTime();
	}

	/**
	 * Calendar clamps the day of month, so Jan 31 plus one month gives the last day of February.
	 */
	public static Date addMonths(Date date, int n) {
		Calendar cal = toCal(date);
		cal.add(Calendar.MONTH, n);
		return cal.getTime();
	}

	public static Date addMonths(int n) {
		return addMonths(getPureDate(), n);
	}

	public static Date addWeeks(Date date, int n) {
		Calendar cal = toCal(date);
		cal.add(Calendar.WEEK_OF_YEAR, n);
		return cal.getTime();
	}

	/**
	 * This is the only add method that also normalizes to noon. Feb 29 plus one year clamps to Feb
	 * 28.
	 */
	public static Date addYears(Date date, int n) {
		final Calendar cal = toCal(date);
		cal.add(Calendar.YEAR, n);

		makePure(cal);

		return cal.getTime();
	}

	/**
	 * The Long check runs before the null check, but that order is harmless. Other Number types
	 * such as Integer throw here, while toDate accepts any Number. A blank string returns null.
	 */
	public static Date asDate(Object val) {
		if (val instanceof Long) {
			return new Date((long) val);
		}
		if (val == null) {
			return null;
		}
		if (val instanceof Date) {
			return (Date) val;
		}
		if (val instanceof String) {
			return parseUserDate((String) val);
		}
		throw new IllegalStateException(val + " cannot be parsed as date");
	}

	/**
	 * The division truncates, so a span a few hours short of whole days because of DST still
	 * counts as 364..367 days. The method returns true so it can sit inside an assert and only
	 * runs when assertions are enabled.
	 */
	public static boolean assertIsAboutYear(Date from, Date to) {
		final int days = (int) ((to.getTime() - from.getTime()) / ONE_DAY);
		assert
				days <= 367 && days >= 364 :
				format(from, to) + " should have a year, not " + days + " days";
		return true;
	}

	/**
	 * Operands can be a Date, a Number or a String, as handled by toTime; null throws
	 * IllegalStateException.
	 */
	public static boolean before(Object a, Object b) {
		return toTime(a) < toTime(b);
	}

	public static boolean beforeOrEquals(Object a, Object b) {
		return toTime(a) <= toTime(b);
	}

	/**
	 * Builds a compact range. The start drops its year when both dates share a year, and the end
	 * drops its month too when they also share a month. In an English locale, Mar 3 and Mar 17
	 * 2020 give "Mar 3 to 17, 2020".
	 */
	public static String format(Date from, Date to) {
		StringBuilder msg = new StringBuilder();
		if (from == null && to == null) {
			return "none";
		}
		if (from == null) {
			return "? to " + displayFormat.format(to);
		}
		if (to == null) {
			return displayFormat.format(from) + " to ?";
		}
		if (from.getYear() == to.getYear()) {
			msg.append(displayNoYear.format(from));
		} else {
			msg.append(displayFormat.format(from));
		}
		msg.append(" to ");
		if (from.getYear() == to.getYear() && from.getMonth() == to.getMonth()) {
			FastDateFormat dateFormat = FastDateFormat.getInstance("d, yyyy");
			msg.append(dateFormat.format(to));

		} else {
			msg.append(displayFormat.format(to));
		}
		return msg.toString();
	}

	public static String format(long time, long time2) {
		return format(new Date(time), new Date(time2));
	}

	/**
	 * FastDateFormat formats Date, Calendar and Long but not Double, so a Double is truncated to
	 * long milliseconds first. Other types go straight to the formatter.
	 */
	public static String format(Object value) {
		if (value == null) {
			return "none";
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Double) {
			return displayFormat.format(((Number) value).longValue());
		}
		return displayFormat.format(value);
	}

	/**
	 * Today's dates show only the time of day; any other date also shows month and day.
	 */
	public static String formatDateAndTime(Date date) {
		if (date == null) {
			return "unknown";
		}

		if (isToday(date)) {
			return taskFormat.format(date);
		}
		return logFormat.format(date);
	}

	/** formats days as year month days */
	public static String formatPeriod(int days) {
		// Month and year lengths come from a fixed anchor, the date parseUserDate gives for
		// "2012", so the same day count always yields the same text whatever today is.
		java.time.LocalDate date = DateUtil.toLocalDate(DateUtil.parseUserDate("2012"));

		Period period = Period.between(date, date.plus(days, ChronoUnit.DAYS));

		// Zero or negative day counts leave every part at or below zero, so the result is an empty
		// string.
		String ret = "";
		if (period.getYears() > 0) {
			ret += period.getYears() + " year" + maybeS(period.getYears());
			// once there are years, round the leftover days to the nearest month
			if (period.getDays() > 15) {
				period = period.plusMonths(1);
			}
			period = period.minusDays(period.getDays());
		}
		if (period.getMonths() > 0) {
			if (ret.length() > 0) {
				ret += ", ";
			}
			ret += period.getMonths() + " month" + maybeS(period.getMonths());
		}
		if (period.getDays() > 0) {
			if (ret.length() > 0) {
				ret += ", ";
			}
			ret += period.getDays() + " day" + maybeS(period.getDays());
		}
		return ret;
	}

	/**
	 * Produces text like "2020-03-01-to-2020-03-31".
	 */
	public static String formatServer(Date from, Date to) {
		StringBuilder msg = new StringBuilder();
		msg.append(serverFormat.format(from) + "-to-" + serverFormat.format(to));
		return msg.toString();
	}

	public static String formatYearRange(Date from, Date to) {
		StringBuilder msg = new StringBuilder();
		msg.append(monthFormat.format(from)).append(" to ").append(monthFormat.format(to));
		return msg.toString();
	}

	public static int getCurrentYear() {
		return getYear(new Date());
	}

	/**
	 * ChronoUnit.DAYS between Instants counts whole 24-hour spans, truncated toward zero: 36 hours
	 * gives 1, and the result is negative when to precedes from.
	 */
	public static int getDays(Date from, Date to) {
		return (int) ChronoUnit.DAYS.between(from.toInstant(), to.toInstant());
	}

	public static int getLastDayInMonth(java.time.LocalDate time) {
		return time.lengthOfMonth();
	}

	/**
	 * Copies the date before normalizing, so the caller's Date is not changed. The String overload
	 * normalizes the freshly parsed result instead.
	 */
	public static Date getPure(Date date) {
		Date pure = new Date(date.getTime());
		makePure(pure);
		return pure;
	}

	public static Date getPure(String value) {
		Date date = parseUserDate(value);
		makePure(date);
		return date;
	}

	public static Calendar getPureCal() {
		Calendar cal = Calendar.getInstance();
		makePure(cal);
		return cal;
	}

	public static Date getPureDate() {
		return getPureCal().getTime();
	}

	/**
	 * Accepts whatever toTime accepts: a Date, a Number of epoch milliseconds or a parseable
	 * String.
	 */
	public static Date getPureDate(Object value) {
		Date date = new Date(DateUtil.toTime(value));
		makePure(date);
		return date;
	}

	/**
	 * Returns 0 for a null bound or a reversed range. Otherwise it truncates to whole days: 2.5
	 * days (216,000,000 ms) loses 43,200,000 ms and becomes 172,800,000.
	 */
	public static long getRangeDiff(Date start, Date end) {
		if (start == null || end == null) {
			return 0;
		}
		long time = end.getTime() - start.getTime();

		if (time < 0) {
			return 0;
		}
		// round down to whole days
		time -= (time % ONE_DAY);
		return time;
	}

	/**
	 * Narrower than toTime: only Date and Long are accepted, so an Integer or a String throws.
	 */
	public static long getTime(Object value) {
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Long) {
			return (Long) value;
		}
		throw new IllegalStateException("Cannot extract time from " + value);
	}

	public static int getYear(Date time) {
		return toCal(time).get(Calendar.YEAR);
	}

	public static Date getYesterday() {
		Date yesterday = addDays(-1);
		// 11:59:59 yesterday sits just before the noon that pure dates use. Milliseconds stay as
		// they were at the current instant.
		yesterday.setHours(11);
		yesterday.setMinutes(59);
		yesterday.setSeconds(59);
		return yesterday;
	}

	/*
	if start is before end the hour must lie between them, otherwise the range wraps past midnight
	 */
	public static boolean isBetweenHours(Instant instant, int start, int end) {

		// The hour is read in the system default zone. Both bounds are inclusive whole hours, so
		// with 22 to 6 the hours 23 and 6 match and 12 does not. When start equals end the else
		// branch matches every hour.
		final ZonedDateTime then =
				instant.atZone(ZoneId.systemDefault());

		final int hour = then.getHour();

		if (start < end) {
			return (hour >= start && hour <= end);
		} else {
			return (hour >= start || hour <= end);
		}

	}

	public static boolean isBetweenHours(int start, int end) {
		return isBetweenHours(Instant.now(), start, end);
	}

	/**
	 * A null date counts as older. Both sides are normalized to noon, so the time of day is
	 * ignored. The test is strict: with days = 0, yesterday is older and today is not.
	 */
	public static boolean isDaysOlder(Date date, int days) {
		if (date == null) {
			return true;
		}
		date = getPure(date);
		// go back n days from now
		Date xDaysOld = DateUtil.getPureDate();
		xDaysOld = DateUtil.addDays(xDaysOld, days * -1);
		return date.before(xDaysOld);
	}

	/**
	 * Checks for non-decreasing order, so equal neighbours pass. Nulls are skipped, so an empty or
	 * all-null list is in order.
	 */
	public static boolean isInOrder(Date... dates) {
		Date last = null;
		for (Date date : dates) {
			if (date == null) {
				// nulls are skipped
				continue;
			}
			if (last == null) {
				last = date;
				continue;
			}
			if (beforeOrEquals(last, date)) {
				last = date;
			} else {
				return false;
			}

		}
		return true;
	}

	/**
	 * True only when the time is exactly local noon with zero minutes, seconds and milliseconds.
	 */
	public static boolean isPure(Calendar date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date.getTime());
		makePure(cal);
		return cal.getTime().getTime() == date.getTime().getTime();
	}

	public static boolean isPure(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		makePure(cal);
		return cal.getTime().getTime() == date.getTime();
	}

	/**
	 * An open end defaults to now and an open start to the date parsed from "1990". The
	 * comparisons are strict, so ranges that only touch, with d2 equal to d3, do not overlap.
	 */
	public static boolean isRangeOverlapping(Date d1, Date d2, Date d3, Date d4) {
		if (d2 == null) {
			d2 = new Date();
		}
		if (d4 == null) {
			d4 = new Date();
		}
		if (d1 == null) {
			d1 = parseUserDate("1990");
		}
		if (d3 == null) {
			d3 = parseUserDate("1990");
		}
		return d1.before(d4) && d2.after(d3);
	}

	public static boolean isSameDay(Date date, Date date2) {
		// The identity check makes two nulls count as the same day; a single null does not.
		if (date == date2) {
			return true;
		}
		if (date == null || date2 == null) {
			return false;
		}
		date = getPure(date);
		date2 = getPure(date2);
		return date.getTime() == date2.getTime();
	}

	public static boolean isToday(Date date) {
		if (date == null) {
			return false;
		}
		return DateUtils.isSameDay(date, new Date());
	}

	public static boolean isWeekend(Date dateToCheck) {
		// Date.getDay reads the local zone, where 0 is Sunday and 6 is Saturday.
		return (dateToCheck.getDay() == 0 || dateToCheck.getDay() == 6);
	}

	/**
	 * Both bounds are inclusive, and a null bound leaves that side open.
	 */
	public static boolean isWithin(Date test, Date from, Date to) {
		long time = test.getTime();
		long before = from == null ? Long.MIN_VALUE : from.getTime();
		long after = to == null ? Long.MAX_VALUE : to.getTime();
		return before <= time && time <= after;
	}

	/**
	 * Measures elapsed time, not calendar days: 23:00 and 22:00 the next day are within a day, as
	 * they are 23 hours apart.
	 */
	public static boolean isWithinDay(Date date, Date date2) {
		if (date == null || date2 == null) {
			return false;
		}
		return Math.abs(date.getTime() - date2.getTime()) < DateUtil.ONE_DAY;
	}

	public static boolean isWithinDays(Date date, Date date2, int days) {
		if (date == null || date2 == null) {
			return false;
		}
		// ONE_DAY is a long, so days times ONE_DAY is long arithmetic and does not wrap the way an
		// int product would.
		return Math.abs(date.getTime() - date2.getTime()) < DateUtil.ONE_DAY * days;
	}

	/**
	 * Only time-of-day fields change, so the result stays on the same local calendar day.
	 */
	public static void makePure(Calendar cal) {
		// set the time to the middle of the day
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Mutates the argument in place; callers that must keep the original use getPure(Date).
	 */
	public static void makePure(Date date) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		makePure(cal);
		date.setTime(cal.getTimeInMillis());
	}

	/**
	 * Sorts the caller's array in place, so its order changes. An empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Date min(Date... dates) {
		Arrays.sort(dates);
		return dates[0];
	}

	/**
	 * Whole years come from Period, and the days after the last anniversary are divided by the
	 * length of the end date's year. Jan 1 2019 to Jul 2 2020 gives 1 year plus 183 days in leap
	 * 2020: 1 + 183/366 = 1.5.
	 */
	public static double numYears(Date start, Date end) {
		java.time.LocalDate startDay = DateUtil.toLocalDate(start);
		java.time.LocalDate endDay = DateUtil.toLocalDate(end);

		int years = Period.between(startDay, endDay).getYears();
		java.time.LocalDate anniversary = startDay.plusYears(years);
		double days = ChronoUnit.DAYS.between(anniversary, endDay);
		if (endDay.isLeapYear()) {
			return years + (days / 366.0);
		} else {
			return years + (days / 365.0);
		}
	}

	/**
	 * Expects yyyy-MM-dd text. A ParseException comes back as an unchecked exception from
	 * ExceptionUtil.wrap.
	 */
	public static Date parseServer(String time) {
		try {
			return serverFormat.parse(time);
		} catch (ParseException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Null or blank input, including whitespace only after trimming, returns null.
	 */
	public static Date parseUserDate(String value) {

		if (StringUtil.isEmpty(value)) {
			return null;
		}
		value = value.trim().toLowerCase();
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		if (value.equals("today")) {
			Date date = new Date();
			makePure(date);
			return date;
		}

		// Numbers above 2100 are epoch milliseconds, 1900..2100 become Jan 1 of that year, and
		// values below 25 become 20XX, so "7" becomes "2007-1-1". Values from 25 to 1899 pass
		// through unchanged.
		if (StringUtil.isNumeric(value)) {
			long time = NumberUtil.parseLong(value);
			if (time > 2100) {
				// clearly this number is a timestamp
				return new Date(time);
			}
			if (time >= 1900) {
				value = time + "-1-1";
			} else if (time < 25) {
				// we have a two digit representation of a year (assuming 20XX)
				value = String.format("20%02d-1-1", time);
			}
		}
		try {

			// Any failure here, including a non-ParseException, falls through to Chronic. The
			// start of Chronic's span is used, normalized to noon. When Chronic finds nothing, a
			// UserException is thrown.
			Date date = defaultFormat.parse(value);
			makePure(date);
			return date;
		} catch (Throwable e) {
			Span span = Chronic.parse(value, options);
			if (span == null) {
				throw new UserException("Could not parse " + value + " as a date", true);
			}
			final Calendar cal = span.getBeginCalendar();
			makePure(cal);
			final Date date = cal.getTime();

			assert isPure(date);

			return date;
		}
	}

	/**
	 * Splits on commas and the spaces around them. An empty middle entry becomes a null element,
	 * while trailing empty entries are dropped by String.split.
	 */
	public static List<Date> parseUserDateList(String values) {
		List<Date> ret = new ArrayList();
		String[] split = values.split(" *, *");
		for (String date : split) {
			ret.add(parseUserDate(date));
		}
		return ret;
	}

	/**
	 * Rebuilds every formatter from the current default locale and zone and refreshes Chronic's
	 * "now"; changes to those defaults only take effect after this call.
	 */
	public static void reset() {
		DateUtil.displayFormat = FastDateFormat.getDateInstance(DateFormat.MEDIUM);
		DateUtil.defaultFormat = FastDateFormat.getDateInstance(DateFormat.SHORT);

		DateUtil.editFormat = FastDateFormat.getInstance("MM/dd/yyyy");
		DateUtil.logFormat = FastDateFormat.getInstance("MMM dd, hh:mm:sss");
		DateUtil.taskFormat = FastDateFormat.getInstance("hh:mm:ss");
		DateUtil.displayNoYear = FastDateFormat.getInstance("MMM d");
		DateUtil.serverFormat = FastDateFormat.getInstance("yyyy-MM-dd");

		DateUtil.yearOnlyFormat = FastDateFormat.getInstance("yyyy");
		DateUtil.monthFormat = FastDateFormat.getInstance("MMM yyyy");
		DateUtil.monthAndDayFormat = FastDateFormat.getInstance("MMM dd");
		DateUtil.monthOnlyFormat = FastDateFormat.getInstance("MMM");
		DateUtil.dayInWeekFormat = FastDateFormat.getInstance("E M/dd");
		DateUtil.weekInYearFormat = FastDateFormat.getInstance("yyyy, 'week' w");

		DateUtil.splunkLoggingFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss:SSS");
		DateUtil.displayTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

		DateUtil.BATCH_FORMAT = FastDateFormat.getInstance("h:mm:ss");
		DateUtil.options = new Options();

		// by default we will revert to assuming previous date instead of upcoming date for dates of the future
		DateUtil.options.setContext(Pointer.PointerType.PAST);
		DateUtil.options.setNow(Calendar.getInstance());
	}

	/**
	 * A date already on the last day of its month is returned as the same object, with its time
	 * untouched. Otherwise the result is the last day of the previous month at noon: Mar 15 gives
	 * the end of February.
	 */
	public static Date roundDownToEndOfMonth(Date date) {

		java.time.LocalDate localDate = toLocalDate(date);
		if (localDate.getDayOfMonth() == localDate.lengthOfMonth()) {
			return date;
		}
		localDate = localDate.minusMonths(1);

		final LocalDate withDayOfMonth = localDate.withDayOfMonth(localDate.lengthOfMonth());
		Date monthEnd = DateUtil.toDate(withDayOfMonth);
		DateUtil.makePure(monthEnd);
		return monthEnd;
	}

	/**
	 * Keeps the time of day, so the result is pure only if the input was.
	 */
	public static Date roundDownToFirstOfMonth(Date date) {
		final Calendar cal = toCal(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	public static Date roundDowntoMonday(Date latest) {
		Date temp = new Date(latest.getTime());
		int day = temp.getDay();
		if (day == 1) {
			// it is already a Monday
			return temp;
		}
		// Sunday goes back six days to the previous Monday
		int back = day == 0 ? 6 : day - 1;
		return addDays(temp, -1 * back);
	}

	public static Date roundDownToSaturday(Date latest) {
		Date temp = new Date(latest.getTime());
		int day = temp.getDay();
		if (day == 6) {
			// it is already a Saturday
			return temp;
		}
		// Friday (5) goes back 6 days and Sunday (0) goes back 1, each to the previous Saturday.
		return addDays(temp, -1 * (day + 1));
	}

	public static Date roundDowntoStartOfYear(Date latest) {
		Date temp = new Date(latest.getTime());
		// The day is set to 1 before the month changes, so the date in between is always valid.
		// The time of day is kept.
		temp.setDate(1);
		temp.setMonth(0);
		return temp;

	}

	public static Calendar toCal(Date t) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(t);
		return cal;
	}

	/**
	 * Any Number is epoch milliseconds. A LocalDate maps to local midnight, not noon, so that
	 * result is not pure.
	 */
	public static Date toDate(Object dateTime) {
		if (dateTime == null) {
			return null;
		}
		if (dateTime instanceof Date) {
			return (Date) dateTime;
		}
		if (dateTime instanceof java.time.LocalDate) {
			return toDateFromLocal((java.time.LocalDate) dateTime);
		}
		if (dateTime instanceof Number) {
			return new Date(((Number) dateTime).longValue());
		}
		if (dateTime instanceof String) {
			return DateUtil.parseUserDate((String) dateTime);
		}
		throw new IllegalStateException("Don't know how to convert " + dateTime + " to a date");
	}

	public static Date toDateFromLocal(java.time.LocalDate localDate) {
		// Start of day in the system zone means midnight, which is not the noon of pure dates.
		// toEndOfMonth inherits this.
		return Date.from(localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Truncates to whole days: 1.5 days (129,600,000 ms) prints "1 days".
	 */
	public static String toDays(double val) {
		return String.format("%d days", TimeUnit.MILLISECONDS.toDays((long) val));
	}

	public static Date toEndOfMonth(Date onDate) {
		return DateUtil.toDate(toLocalDate(onDate).with(TemporalAdjusters.lastDayOfMonth()));
	}

	public static java.time.LocalDate toLocalDate(Date date) {
		return Instant.ofEpochMilli(date.getTime())
				.atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * A blank String gives null from parseUserDate and so fails with NullPointerException; null
	 * and other types throw IllegalStateException.
	 */
	public static long toTime(Object val) {
		if (val instanceof Date) {
			return ((Date) val).getTime();
		}
		if (val instanceof Number) {
			return ((Number) val).longValue();
		}
		if (val instanceof String) {
			return parseUserDate((String) val).getTime();
		}
		throw new IllegalStateException(val + " cannot be parsed as a time");
	}

	public static boolean withinHour(long previousTime) {
		long currentTime = System.currentTimeMillis();
		// A future timestamp gives a negative difference and also counts as within the hour.
		return currentTime - previousTime <= ONE_HOUR;
	}

	/**
	 * Only counts above one take the plural, so 1 stays singular.
	 */
	private static String maybeS(int num) {
		if (num > 1) {
			return "s";
		}
		return "";
	}
}
