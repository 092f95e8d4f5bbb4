package calendarui;

import java.util.Calendar;

/**
 * The calendar's shared state: the selected day (month 1-12), the category filters, the highest
 * event level shown (1-3) and the night (red) mode of the detail dialog.
 */
public class CalendarSettings {
	/**
	 * All three are 0 when nothing is selected; check hasSelection, not these values.
	 */
	public static int selectedDay;
	public static int selectedMonth;
	public static int selectedYear;
	public static boolean hasSelection;
	public static boolean showActivities = true;
	public static boolean showEvents = true;
	public static int level = 3;
	public static boolean redMode;

	/**
	 * The start state, as the calendar's layout shows it: both categories and all levels on, no
	 * day selected.
	 */
	public static void load() {
		showActivities = true;
		showEvents = true;
		level = 3;
		clearSelection();
	}

	public static void clearSelection() {
		hasSelection = false;
		selectedDay = 0;
		selectedMonth = 0;
		selectedYear = 0;
	}

	public static void setToToday() {
		Calendar today = Calendar.getInstance();
		selectedDay = today.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is 0-based; the +1 keeps selectedMonth in 1-12.
		selectedMonth = today.get(Calendar.MONTH) + 1;
		selectedYear = today.get(Calendar.YEAR);
		hasSelection = true;
	}
}
