/*
 * Holds a date and time as plain fields, with a 1-12 month, and compares dates by day only. For
 * month lengths and formatted text, it builds a fresh Calendar in the default time zone from those
 * fields.
 */
package date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A calendar date and time; month is 1-12.
 */
public class CalendarDate {
	private int year, month, day, hour, minute, second, nano;

	public CalendarDate(int year, int month, int day, int hour, int minute, int second, int nano) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nano = nano;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public boolean isSameDate(CalendarDate other) {
		return year == other.year && month == other.month && day == other.day;
	}

	public boolean isOnOrAfter(CalendarDate other) {
		// Packs each date into one number so that a single comparison orders year, then month,
		// then day. Month 3, day 2 of year Y gives Y*10000 + 302, which beats any day in month 2.
		// The time of day is ignored.
		return (year * 10000 + month * 100 + day) >= (other.year * 10000 + other.month * 100 + other.day);
	}

	public int getDaysInMonth() {
		return toCalendar().getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public String format(String pattern, Locale locale) {
		return new SimpleDateFormat(pattern, locale).format(toCalendar().getTime());
	}

	private Calendar toCalendar() {
		Calendar calendar = Calendar.getInstance();
		// clear() wipes the current instant, so no part of "now" leaks into the result. set() then
		// fills every field except milliseconds.
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute, second);
		// nano holds nanoseconds, and dividing by one million keeps whole milliseconds.
		calendar.set(Calendar.MILLISECOND, nano / 1000000);
		return calendar;
	}
}
