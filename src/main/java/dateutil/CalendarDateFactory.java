package dateutil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import date.CalendarDate;

public class CalendarDateFactory {

	public static CalendarDate fromDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return new CalendarDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
				c.get(Calendar.MILLISECOND) * 1000000);
	}

	/**
	 * The days of the month (1-12) in whole weeks starting on weekStartDay (Calendar.SUNDAY ...),
	 * with the neighbour months' days before the 1st and after the last day; six full weeks when
	 * sixWeeks is set.
	 */
	public static ArrayList<CalendarDate> getDaysOfMonth(int month, int year, int weekStartDay, boolean sixWeeks) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		// Counts the days shown before the 1st; the +7 keeps the result non-negative. For example,
		// the 1st on a Wednesday (4) with weeks from Sunday (1) gives 3.
		int lead = (c.get(Calendar.DAY_OF_WEEK) - weekStartDay + 7) % 7;
		int cells = lead + c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Rounds up to whole weeks, so 3 + 31 = 34 cells becomes 35; six weeks is 42.
		cells = sixWeeks ? 42 : (cells + 6) / 7 * 7;
		c.add(Calendar.DAY_OF_MONTH, -lead);
		ArrayList<CalendarDate> days = new ArrayList<CalendarDate>();
		for (int i = 0; i < cells; i++) {
			days.add(fromDate(c.getTime()));
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}
}
