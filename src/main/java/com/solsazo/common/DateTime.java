package com.solsazo.common;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Mutable date and time over a Calendar in the default time zone. Months are 0-based (as in
 * Calendar) and days of the week run from 1 = Sunday to 7 = Saturday. The add methods change this
 * instance; now(), today(), yesterday() and tomorrow() return a fresh one on every call.
 */
public class DateTime {

	public enum DateTimeFormatType {
		ShortDate, LongDate, LongDateTime, LongDateNoYear, MonthDayDate, MonthDate
	}

	/**
	 * Without a locale argument the US locale is used, so stored texts (report rows, parcels,
	 * button texts parsed back) read the same whatever the device language.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.US;

	private final Calendar calendar = Calendar.getInstance();

	public DateTime(Date date) {
		this.calendar.setTime(date);
	}

	public DateTime(int year, int month, int day) {
		this(year, month, day, 0, 0, 0);
	}

	public DateTime(int year, int month, int day, int hour, int minute, int second) {
		this.calendar.clear();
		this.calendar.set(year, month, day, hour, minute, second);
	}

	/**
	 * Today at the given time.
	 */
	public DateTime(int hour, int minute) {
		this.setTime(hour, minute);
	}

	public static DateTime now() {
		return new DateTime(new Date());
	}

	/**
	 * Today at 00:00.
	 */
	public static DateTime today() {
		DateTime today = now();
		today.setTime(0, 0);
		return today;
	}

	public static DateTime yesterday() {
		DateTime yesterday = today();
		yesterday.addDays(-1);
		return yesterday;
	}

	public static DateTime tomorrow() {
		DateTime tomorrow = today();
		tomorrow.addDays(1);
		return tomorrow;
	}

	private static String getPattern(DateTimeFormatType type) {
		switch (type) {
		case ShortDate:
			return "MM/dd/yyyy";
		case LongDate:
			return "EEE, MMM d, yyyy";
		case LongDateTime:
			return "EEE, MMM d, yyyy HH:mm:ss";
		case LongDateNoYear:
			return "EEE, MMM d";
		case MonthDayDate:
			return "MMM d";
		default:
			return "MMMM yyyy";
		}
	}

	public static String format(DateTimeFormatType type, DateTime dateTime) {
		return format(type, dateTime, DEFAULT_LOCALE);
	}

	public static String format(DateTimeFormatType type, DateTime dateTime, Locale locale) {
		return new SimpleDateFormat(getPattern(type), locale).format(dateTime.getDate());
	}

	public static DateTime parse(DateTimeFormatType type, String text) {
		return parse(type, text, DEFAULT_LOCALE);
	}

	/**
	 * Returns null when the text is not in the given form.
	 */
	public static DateTime parse(DateTimeFormatType type, String text, Locale locale) {
		Date date = new SimpleDateFormat(getPattern(type), locale).parse(text, new ParsePosition(0));
		return date == null ? null : new DateTime(date);
	}

	/**
	 * True when the whole text is a LongDate (a date without time), false for a LongDateTime.
	 */
	public static boolean isLongDate(String text) {
		ParsePosition position = new ParsePosition(0);
		Date date = new SimpleDateFormat(getPattern(DateTimeFormatType.LongDate), Locale.US).parse(text, position);
		return date != null && position.getIndex() == text.trim().length();
	}

	/**
	 * With localized set, the time is formatted in the short time style of the device language
	 * (for display); otherwise as 24-hour "HH:mm", the form parseTime reads back.
	 */
	public static String formatTime(boolean localized, DateTime dateTime) {
		DateFormat format = localized ? DateFormat.getTimeInstance(DateFormat.SHORT) : new SimpleDateFormat("HH:mm", Locale.US);
		return format.format(dateTime.getDate());
	}

	/**
	 * Reads "HH:mm" as that time today; null when the text is not in that form.
	 */
	public static DateTime parseTime(String text) {
		Date time = new SimpleDateFormat("HH:mm", Locale.US).parse(text, new ParsePosition(0));
		if (time == null) {
			return null;
		}
		DateTime parsed = new DateTime(time);
		return new DateTime(parsed.getHourOfDay(), parsed.getMinute());
	}

	public static DateTime getFirstDayOfMonth(int year, int month) {
		return new DateTime(year, month, 1);
	}

	public static DateTime getLastDayOfMonth(int year, int month) {
		DateTime lastDay = getFirstDayOfMonth(year, month);
		lastDay.calendar.set(Calendar.DAY_OF_MONTH, lastDay.getDaysInMonth());
		return lastDay;
	}

	public Date getDate() {
		return this.calendar.getTime();
	}

	public int getYear() {
		return this.calendar.get(Calendar.YEAR);
	}

	public int getMonth() {
		return this.calendar.get(Calendar.MONTH);
	}

	public int getDayOfMonth() {
		return this.calendar.get(Calendar.DAY_OF_MONTH);
	}

	public int getDayOfWeek() {
		return this.calendar.get(Calendar.DAY_OF_WEEK);
	}

	public int getHourOfDay() {
		return this.calendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return this.calendar.get(Calendar.MINUTE);
	}

	public int getDaysInMonth() {
		return this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Sets the time of day and clears seconds and milliseconds.
	 */
	public void setTime(int hour, int minute) {
		this.calendar.set(Calendar.HOUR_OF_DAY, hour);
		this.calendar.set(Calendar.MINUTE, minute);
		this.calendar.set(Calendar.SECOND, 0);
		this.calendar.set(Calendar.MILLISECOND, 0);
	}

	public void addMinutes(int minutes) {
		this.calendar.add(Calendar.MINUTE, minutes);
	}

	public void addDays(int days) {
		this.calendar.add(Calendar.DAY_OF_MONTH, days);
	}

	public void addWeeks(int weeks) {
		this.calendar.add(Calendar.WEEK_OF_YEAR, weeks);
	}

	/**
	 * A day past the end of the target month becomes its last day (Jan 31 + 1 month = Feb 28/29).
	 */
	public void addMonths(int months) {
		this.calendar.add(Calendar.MONTH, months);
	}

	public void addYears(int years) {
		this.calendar.add(Calendar.YEAR, years);
	}

	/**
	 * Calendar days since 1970-01-01 of this date in its own time zone, so daylight saving
	 * changes do not shift it.
	 */
	private long getDayNumber() {
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(getYear(), getMonth(), getDayOfMonth());
		return utc.getTimeInMillis() / 86400000L;
	}

	/**
	 * Number of calendar days from other to this date (negative when this is earlier).
	 */
	public int daysAfter(DateTime other) {
		return (int) (this.getDayNumber() - other.getDayNumber());
	}

	/**
	 * A number for the minute (counted from 2000-01-01), times 20, so that ids of different minutes
	 * never meet the +7 and +17 request codes AlarmReceiver derives from them. Valid until about
	 * 2200. Every caller passes false; dayOnly is not used.
	 */
	public int getDateTimeId(boolean dayOnly) {
		long day = this.getDayNumber() - new DateTime(2000, Calendar.JANUARY, 1).getDayNumber();
		return (int) ((day * 1440 + getHourOfDay() * 60 + getMinute()) * 20);
	}

	/**
	 * Compares calendar days when dayOnly is set, else the full timestamp.
	 */
	private int compare(DateTime other, boolean dayOnly) {
		if (dayOnly) {
			return Long.compare(this.getDayNumber(), other.getDayNumber());
		}
		return Long.compare(this.calendar.getTimeInMillis(), other.calendar.getTimeInMillis());
	}

	public boolean before(DateTime other, boolean dayOnly) {
		return compare(other, dayOnly) < 0;
	}

	public boolean after(DateTime other, boolean dayOnly) {
		return compare(other, dayOnly) > 0;
	}

	public boolean isSame(DateTime other, boolean dayOnly) {
		return compare(other, dayOnly) == 0;
	}
}
