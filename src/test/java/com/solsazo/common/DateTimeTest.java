/*
 * Tests DateTime: round trips between formatting and parsing, field getters with zero-based
 * months, and month arithmetic that clamps to the end of the month. It also covers day-only versus
 * full comparisons, counting calendar days across a daylight saving switch, and the spacing of
 * minute-based ids.
 */
package com.solsazo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.solsazo.common.DateTime.DateTimeFormatType;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class DateTimeTest {

	@Test
	public void formatsParseBackToTheSameTime() {
		DateTime dateTime = new DateTime(2026, 11, 17, 9, 5, 30); // Thursday, 17 December 2026
		assertEquals("Thu, Dec 17, 2026", DateTime.format(DateTimeFormatType.LongDate, dateTime));
		for (DateTimeFormatType type : new DateTimeFormatType[] { DateTimeFormatType.ShortDate, DateTimeFormatType.LongDate }) {
			String text = DateTime.format(type, dateTime);
			// Passing true compares only the date, which is all these formats carry.
			assertTrue(DateTime.parse(type, text).isSame(dateTime, true));
			assertEquals(text, DateTime.format(type, DateTime.parse(type, text)));
		}
		String longDateTime = DateTime.format(DateTimeFormatType.LongDateTime, dateTime, Locale.US);
		// Passing false compares the time too, so LongDateTime keeps hours and minutes.
		assertTrue(DateTime.parse(DateTimeFormatType.LongDateTime, longDateTime, Locale.US).isSame(dateTime, false));
		assertFalse(DateTime.isLongDate(longDateTime));
		assertTrue(DateTime.isLongDate(DateTime.format(DateTimeFormatType.LongDate, dateTime, Locale.US)));

		DateTime time = DateTime.parseTime(DateTime.formatTime(false, new DateTime(7, 45)));
		assertEquals(7, time.getHourOfDay());
		assertEquals(45, time.getMinute());
	}

	@Test
	public void fieldsAndMonthArithmetic() {
		DateTime sunday = new DateTime(2026, 11, 13);
		// Month 11 is December, and getDayOfWeek gives 1 for a Sunday.
		assertEquals(1, sunday.getDayOfWeek());
		assertEquals(11, sunday.getMonth());

		DateTime january31 = new DateTime(2028, 0, 31);
		// Adding one month to day 31 clamps to the last day of the next month, which is 29 because
		// 2028 is a leap year.
		january31.addMonths(1);
		assertTrue(january31.isSame(new DateTime(2028, 1, 29), true)); // leap year
		assertEquals(28, DateTime.getLastDayOfMonth(2027, 1).getDayOfMonth());
		assertEquals(31, DateTime.getLastDayOfMonth(2027, 11).getDaysInMonth());
		DateTime first = DateTime.getFirstDayOfMonth(2027, 2);
		// Day 1 of month 2 minus one day lands on the last day of February, which is 28 because
		// 2027 is not a leap year.
		first.addDays(-1);
		assertTrue(first.isSame(new DateTime(2027, 1, 28), true));

		DateTime today = DateTime.today();
		// Each call returns a new object, so a caller can change it without affecting others.
		assertNotSame(today, DateTime.today());
		// Both fields are non-negative, so a sum of zero means today is at midnight.
		assertEquals(0, today.getHourOfDay() + today.getMinute());
		assertTrue(DateTime.tomorrow().after(DateTime.yesterday(), true));
	}

	@Test
	public void dayOnlyComparisonIgnoresTheTime() {
		DateTime morning = new DateTime(2026, 4, 3, 8, 0, 0);
		DateTime evening = new DateTime(2026, 4, 3, 20, 0, 0);
		assertTrue(morning.isSame(evening, true));
		assertFalse(morning.before(evening, true));
		assertTrue(morning.before(evening, false));
		assertTrue(evening.after(morning, false));
		assertFalse(morning.isSame(evening, false));
	}

	@Test
	public void daysAfterCountsCalendarDaysAcrossDaylightSaving() {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			DateTime from = new DateTime(2026, 2, 1);
			DateTime to = new DateTime(2026, 3, 1, 23, 0, 0);
			// Elapsed time is 31 days and 22 hours, one hour lost to the spring switch, yet the
			// result is 31 calendar days; swapping the arguments negates it.
			assertEquals(31, to.daysAfter(from));
			assertEquals(-31, from.daysAfter(to));
		} finally {
			// Restores the default zone so that later tests are not affected.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void dateTimeIdsOfDifferentMinutesStayApart() {
		DateTime first = new DateTime(2026, 11, 17, 10, 0, 0);
		DateTime sameMinute = new DateTime(2026, 11, 17, 10, 0, 59);
		// Seconds are dropped, so two times within the same minute share an id.
		assertEquals(first.getDateTimeId(false), sameMinute.getDateTimeId(false));
		DateTime next = new DateTime(2026, 11, 17, 10, 0, 0);
		// Steps one minute at a time over two days (2880 steps) and checks that each id stays at
		// least 20 away from the first one's.
		for (int i = 0; i < 60 * 24 * 2; i++) {
			next.addMinutes(1);
			int distance = Math.abs(next.getDateTimeId(false) - first.getDateTimeId(false));
			// AlarmReceiver uses id, id + 7 and id + 17 as request codes
			assertTrue(distance >= 20);
		}
	}
}
