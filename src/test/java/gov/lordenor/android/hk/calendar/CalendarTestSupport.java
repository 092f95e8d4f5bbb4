package gov.lordenor.android.hk.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordenor.starhoppers3.R;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import date.CalendarDate;
import gov.lordenor.android.hk.FileDownloadTask;
import gov.lordenor.android.hk.MainActivity;
import gov.lordenor.android.hk.SkyTestSupport;
import model.CalendarEvent;
import stubserver.StubServer;

/**
 * Opens the calendar from MainActivity's calendar button, waits for its download, and reads its
 * grid and lists. The sample events file (stubs/server/appevent.csv) has, this month: day 10
 * Sunrise Talk (activity 08:00-09:00), Stargazing Night (activity 19:00-21:00), Jupiter at
 * Opposition (level 1, 20:00-22:00), Moon near Saturn (level 3, 21:30-23:00); day 12 Full Moon
 * (other, all day); day 15 Perseid Meteor Shower (level 2, also day 3 of next month); day 20
 * Astronomy Exhibition (activity, all day); next month day 8 Planetarium Show (activity).
 */
public class CalendarTestSupport {

	public static CalendarActivity open() {
		return open("/calendar/appevent.csv");
	}

	/** Opens the calendar with the events URL at this path of the events server's stand-in. */
	public static CalendarActivity open(String path) {
		StubServer server;
		try {
			// Each open starts a fresh server on a free port. eventLogUrl is static and must be
			// set before the calendar is opened.
			server = StubServer.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		FileDownloadTask.eventLogUrl = server.url(path);
		MainActivity main = SkyTestSupport.startMain();
		main.findViewById(R.id.btn_calendar).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
		// The download runs on a background thread; its result is posted to the main looper.
		for (int i = 0; i < 1000 && activity.progressDialog != null; i++) {
			sleep(10);
			idle();
		}
		// One more idle runs whatever the last round posted.
		idle();
		server.stop();
		return activity;
	}

	public static void idle() {
		// This runs the tasks already due on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Clicks a view and lets what it posts run. */
	public static void click(CalendarActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The grid position of a day of the month shown. */
	public static int position(CalendarActivity activity, int day) {
		CalendarAdapter adapter = (CalendarAdapter) ((GridView) activity.findViewById(R.id.calendar_gridview)).getAdapter();
		// Days from the neighbouring months pad the grid, so the month must match as well. A day
		// the month lacks runs past the end of getDays().
		for (int i = 0;; i++) {
			CalendarDate date = adapter.getDays().get(i);
			if (date.getMonth() == adapter.getMonth() && date.getDay() == day) {
				return i;
			}
		}
	}

	public static View cell(CalendarActivity activity, int day) {
		// getChildAt counts the grid's visible children, so the index matches the adapter position
		// only while the grid is unscrolled.
		return ((GridView) activity.findViewById(R.id.calendar_gridview)).getChildAt(position(activity, day));
	}

	public static void tapDay(CalendarActivity activity, int day) {
		GridView grid = activity.findViewById(R.id.calendar_gridview);
		int position = position(activity, day);
		grid.performItemClick(grid.getChildAt(position), position, 0);
		idle();
	}

	/** The icons a phone grid cell shows: A(ctivity), M(oon), E(vent). */
	public static String icons(CalendarActivity activity, int day) {
		return icons(cell(activity, day));
	}

	/** The icons a grid cell or a list row shows. */
	public static String icons(View cell) {
		return (cell.findViewById(R.id.imgAct).getVisibility() == View.VISIBLE ? "A" : "")
				+ (cell.findViewById(R.id.imgMoon).getVisibility() == View.VISIBLE ? "M" : "")
				+ (cell.findViewById(R.id.imgEvent).getVisibility() == View.VISIBLE ? "E" : "");
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps a row of the month list (list mode on phones) and starts the screen that it opens. */
	public static CalendarDetailActivity openDetail(CalendarActivity activity, String title) {
		click(activity, R.id.imgList);
		ListView list = activity.findViewById(R.id.eventListCalendar);
		// A title that is not in the list gives position -1.
		list.performItemClick(null, titles(activity, R.id.eventListCalendar).indexOf(title), 0);
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Drops the remaining started intents so later checks see only new ones.
		shadowOf(activity).clearNextStartedActivities();
		return Robolectric.buildActivity(CalendarDetailActivity.class, intent).setup().get();
	}

	/** The English titles of a list (R.id.eventListCalendar: month list, R.id.eventCalendar: day list). */
	public static List<String> titles(CalendarActivity activity, int listId) {
		ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every item must be a CalendarEvent, or the cast throws.
			titles.add(((CalendarEvent) adapter.getItem(i)).titleEn);
		}
		return titles;
	}

	/** A day of this month (months 0) or a later one, in the app's English format. */
	public static String date(int months, int day, String pattern) {
		// Locale.ENGLISH keeps month names independent of the device locale. A day past the
		// month's end throws DateTimeException. In December, date(1, 1, "MMMM yyyy") names January
		// of the next year.
		return LocalDate.now().plusMonths(months).withDayOfMonth(day).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
	}
}
