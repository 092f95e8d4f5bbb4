/*
 * Tests the phone layout of the calendar screen, opened either by CalendarTestSupport.open, which
 * downloads from a stub server, or by openOffline, which writes an events file to disk and removes
 * the active network. Assertions read the grid cells' icons, the month list
 * (R.id.eventListCalendar) and the day list (R.id.eventCalendar) through the support helpers. They
 * compare these with the sample file's events in THIS_MONTH and NEXT_MONTH. The row builders write
 * events-file rows with a chosen column count, so the tests can check the file rules: the column
 * threshold, several dates per row and the order within a day.
 */
package gov.lordenor.android.hk.calendar;

import static gov.lordenor.android.hk.calendar.CalendarTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lordenor.starhoppers3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import calendarui.CalendarSettings;
import gov.lordenor.android.hk.FileDownloadTask;

/** The calendar on a phone, opened from MainActivity with the events server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {
	/**
	 * The sample's events this month in month-list order: by day (10, 12, 15, 20), and within day
	 * 10 by start time (08:00, 19:00, 20:00, 21:30).
	 */
	static final List<String> THIS_MONTH = asList("Sunrise Talk", "Stargazing Night", "Jupiter at Opposition",
			"Moon near Saturn", "Full Moon", "Perseid Meteor Shower", "Astronomy Exhibition");
	/**
	 * Perseid Meteor Shower is listed again because its second date is day 3 of next month;
	 * Planetarium Show falls on day 8.
	 */
	static final List<String> NEXT_MONTH = asList("Perseid Meteor Shower", "Planetarium Show");

	/**
	 * Both the offline open and the failing-server open end with this dialog, so it must be the
	 * latest AlertDialog, still showing and carrying the network_prompt text.
	 */
	static void assertPrompt(CalendarActivity activity) {
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(activity.getString(R.string.network_prompt), shadowOf(prompt).getMessage().toString());
	}

	@Test
	public void downloadFillsTheGridAndTheMonthList() {
		CalendarActivity activity = open();
		// The progress dialog was created but is hidden once open returns, so the download has
		// finished.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
		// Day 10 holds activities and level events, so it shows A and E; Full Moon is "other", so
		// day 12 shows only M; day 11 has no events and shows nothing.
		assertEquals("AE", icons(activity, 10));
		assertEquals("M", icons(activity, 12));
		assertEquals("E", icons(activity, 15));
		assertEquals("A", icons(activity, 20));
		assertEquals("", icons(activity, 11));
		assertEquals(THIS_MONTH, titles(activity, R.id.eventListCalendar));
	}

	/** Opens the calendar with no network and an earlier download holding these rows. */
	static CalendarActivity openOffline(String... rows) throws IOException {
		// The rows are written to the external DCIM files directory under FileDownloadTask's
		// folder and file names, the path the test treats as the earlier download; mkdirs just
		// returns false if the folder is already there.
		File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DCIM),
				FileDownloadTask.appFolderName);
		folder.mkdirs();
		// A first line reading "header" comes before the rows, which are joined by newlines and
		// end with one.
		String file = "header\n" + String.join("\n", rows) + "\n";
		// The bytes are encoded as BIG5, so the one non-ASCII character in each row is written in
		// that charset.
		Files.write(new File(folder, FileDownloadTask.eventLogFileName).toPath(), file.getBytes("BIG5"));
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info the activity sees no connection; the test expects the prompt
		// and the file on disk to be used.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		return open();
	}

	/** Row rules: a row is an event only with 50 or more columns; each of its dates makes one. */
	@Test
	public void noNetworkShowsThePromptAndReadsTheEarlierFile() throws IOException {
		// Short Row has 49 columns, so it is dropped and day 4 stays empty. Two Dates has 50
		// columns. Its date column holds two dates joined by "***", one with a four-digit year and
		// one with a two-digit year, so it becomes two "event" entries, on days 5 and 6.
		CalendarActivity activity = openOffline(row("Short Row", date(0, 4, "d/M/yyyy"), 49),
				row("Two Dates", date(0, 5, "d/M/yyyy") + "***" + date(0, 6, "d/M/yy"), 50));
		assertPrompt(activity);
		assertEquals(asList("Two Dates", "Two Dates"), titles(activity, R.id.eventListCalendar));
		assertEquals("", icons(activity, 4));
		assertEquals("E", icons(activity, 5));
		assertEquals("E", icons(activity, 6));
	}

	static String row(String title, String dates, int columns) {
		// Defaults for the short form: category "event" at level 1, timed 20:00-21:00.
		return row("event,1", title, "20:00,21:00", dates, columns);
	}

	/** A row of the events file; kind is "category,level" and times "start,end". */
	static String row(String kind, String title, String times, String dates, int columns) {
		// The field count traced: "9", the two kind fields, the title, a one-character field, ten
		// NILs and the two times make 17. Eighteen NILs bring the count to 35, and the dates make
		// 36. Then columns - 36 NILs follow, so the row has exactly columns comma-separated
		// fields; 50 gives 14 trailing NILs. Title and dates must therefore contain no comma.
		return "9," + kind + "," + title + ",星" + ",NIL".repeat(10) + "," + times + ",NIL".repeat(18) + "," + dates
				+ ",NIL".repeat(columns - 36);
	}

	/** In a day, all-day entries come first, then start times; equal ones keep the file's order. */
	@Test
	public void eventsOfADayAreOrderedAllDayFirstThenByStartTime() throws IOException {
		String day = date(0, 4, "d/M/yyyy");
		// The two all-day "other" rows with NIL times sit between timed rows. The expected order
		// puts them first in file order, then Early at 08:00, then the two 20:00 rows in file
		// order, so the sort must be stable.
		CalendarActivity activity = openOffline(row("event,1", "Late A", "20:00,21:00", day, 50),
				row("other,NIL", "All Day A", "NIL,NIL", day, 50), row("event,1", "Late B", "20:00,21:00", day, 50),
				row("other,NIL", "All Day B", "NIL,NIL", day, 50), row("event,1", "Early", "08:00,09:00", day, 50));
		assertEquals(asList("All Day A", "All Day B", "Early", "Late A", "Late B"), titles(activity, R.id.eventListCalendar));
	}

	/** A row of an event that the level leaves out shows no icon, also in a row view used before. */
	@Test
	public void aRowOfAnEventTheLevelLeavesOutShowsNoIcon() throws IOException {
		// Talk is an "activity" with no level, on day 4; Meteors is an all-day "event" of level 2,
		// on day 5.
		CalendarActivity activity = openOffline(row("activity,NIL", "Talk", "20:00,21:00", date(0, 4, "d/M/yyyy"), 50),
				row("event,2", "Meteors", "NIL,NIL", date(0, 5, "d/M/yyyy"), 50));
		// The month list's Meteors row bound again into Talk's row, with the level lowered under it.
		ListAdapter months = ((ListView) activity.findViewById(R.id.eventListCalendar)).getAdapter();
		CalendarSettings.level = 1;
		// getView(0, null, null) builds Talk's row. Passing that view as convertView for position
		// 1 makes the adapter rebind it to Meteors, which level 1 excludes. So both the icons left
		// from Talk's binding and Meteors' own icon must be hidden.
		assertEquals("", icons(months.getView(1, months.getView(0, null, null), null)));
		// A day's all-day entries are listed whatever the level; the day list reuses Talk's row.
		tapDay(activity, 4);
		tapDay(activity, 5);
		// Meteors has NIL times, so it is still listed although level 1 leaves out level 2.
		assertEquals(asList("Meteors"), titles(activity, R.id.eventCalendar));
		// getChildAt(0) reads the row view the ListView actually laid out, not a freshly built
		// one, so it checks the reused view.
		assertEquals("", icons(((ListView) activity.findViewById(R.id.eventCalendar)).getChildAt(0)));
	}

	@Test
	public void aDownloadWithNoCallbackDoesNotThrow() {
		// Only checks that a null callback causes no exception; the URL is whatever value the
		// static eventLogUrl holds at that point.
		new FileDownloadTask().startDownload(RuntimeEnvironment.getApplication(), FileDownloadTask.eventLogUrl,
				FileDownloadTask.eventLogFileName, null);
	}

	@Test
	public void aFailingServerShowsThePromptAndTheEarlierDownloadIsUsed() {
		// This first open downloads the sample successfully, so a file is on disk before the
		// second open points the download at a path the server does not have.
		open();
		CalendarActivity activity = open("/calendar/missing.csv");
		assertPrompt(activity);
		// A null progressDialog is also the condition open polls for, so the wait ends; the month
		// list still shows the sample from the first download.
		assertNull(activity.progressDialog);
		assertEquals(THIS_MONTH, titles(activity, R.id.eventListCalendar));
	}

	@Test
	public void tappingADayListsItsEvents() {
		CalendarActivity activity = open();
		// The selection mask shows on the tapped cell, and the day list holds day 10's four
		// events; tapping day 12 hides the mask on day 10 again.
		tapDay(activity, 10);
		assertEquals(View.VISIBLE, cell(activity, 10).findViewById(R.id.black_mask).getVisibility());
		assertEquals(THIS_MONTH.subList(0, 4), titles(activity, R.id.eventCalendar));
		tapDay(activity, 12);
		assertEquals(View.GONE, cell(activity, 10).findViewById(R.id.black_mask).getVisibility());
		assertEquals(asList("Full Moon"), titles(activity, R.id.eventCalendar));
	}

	@Test
	public void arrowsThePickerAndTodayChangeTheMonth() {
		CalendarActivity activity = open();
		// The header shows the month name and year upper-cased. Next month's cells show E for the
		// Perseid date on day 3 and A for Planetarium Show on day 8.
		click(activity, R.id.month_right_arrow_for_mobile);
		assertEquals(date(1, 1, "MMMM yyyy").toUpperCase(), activity.monthYearMobile.getText().toString());
		assertEquals(NEXT_MONTH, titles(activity, R.id.eventListCalendar));
		assertEquals("E", icons(activity, 3));
		assertEquals("A", icons(activity, 8));
		// Two left arrows reach the previous month, which has no sample events, so the month list
		// is empty.
		click(activity, R.id.month_left_arrow_for_mobile);
		click(activity, R.id.month_left_arrow_for_mobile);
		assertEquals(date(-1, 1, "MMMM yyyy").toUpperCase(), activity.monthYearMobile.getText().toString());
		assertTrue(titles(activity, R.id.eventListCalendar).isEmpty());

		click(activity, R.id.month_month_year_textview_for_mobile);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker dialog's view is a LinearLayout holding a month NumberPicker, then a year
		// NumberPicker. Setting them to today's month and year and pressing the positive button
		// returns to the current month.
		LinearLayout pickers = (LinearLayout) shadowOf(picker).getView();
		((NumberPicker) pickers.getChildAt(0)).setValue(LocalDate.now().getMonthValue());
		((NumberPicker) pickers.getChildAt(1)).setValue(LocalDate.now().getYear());
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(date(0, 1, "MMMM yyyy").toUpperCase(), activity.monthYearMobile.getText().toString());
		assertEquals(THIS_MONTH, titles(activity, R.id.eventListCalendar));

		// imgToday selects today's cell, which gets the black mask.
		click(activity, R.id.imgToday);
		assertEquals(View.VISIBLE, cell(activity, LocalDate.now().getDayOfMonth()).findViewById(R.id.black_mask).getVisibility());
	}

	@Test
	public void listModeShowsTheMonthInSections() {
		CalendarActivity activity = open();
		click(activity, R.id.imgList);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llCalendarList).getVisibility());
		// The month layout becomes INVISIBLE, not GONE, while the list layout shows.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.llCalendarMonth).getVisibility());
		ListView list = activity.findViewById(R.id.eventListCalendar);
		String headers = "";
		// getView with a null convertView builds a fresh row for each position. A row whose header
		// is visible starts a new day, so day 10's four events fill positions 0-3 and days 12, 15
		// and 20 start at positions 4, 5 and 6.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.header).getVisibility() == View.VISIBLE) {
				headers += i + " " + ((TextView) row.findViewById(R.id.header2)).getText() + ";";
			}
		}
		assertEquals("0 " + date(0, 10, "dd MMMM yyyy") + ";4 " + date(0, 12, "dd MMMM yyyy") + ";5 "
				+ date(0, 15, "dd MMMM yyyy") + ";6 " + date(0, 20, "dd MMMM yyyy") + ";", headers);
		click(activity, R.id.list_right_arrow_for_mobile);
		assertEquals(date(1, 1, "MMMM yyyy").toUpperCase(), activity.listMonthYearMobile.getText().toString());
		assertEquals(NEXT_MONTH, titles(activity, R.id.eventListCalendar));
		click(activity, R.id.imgMonth);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llCalendarMonth).getVisibility());
	}

	@Test
	public void filtersAndLevelsChooseWhatIsShown() {
		CalendarActivity activity = open();
		tapDay(activity, 10);
		// cbActivity toggles activities out: Sunrise Talk, Stargazing Night and Astronomy
		// Exhibition disappear, Full Moon ("other") stays, and day 10 keeps only the E icon.
		click(activity, R.id.cbActivity);
		assertEquals(asList("Jupiter at Opposition", "Moon near Saturn", "Full Moon", "Perseid Meteor Shower"),
				titles(activity, R.id.eventListCalendar));
		assertEquals(asList("Jupiter at Opposition", "Moon near Saturn"), titles(activity, R.id.eventCalendar));
		assertEquals("E", icons(activity, 10));
		click(activity, R.id.cbActivity);
		// Activities are back on and cbEvent hides the level events, leaving day 10 with only A.
		click(activity, R.id.cbEvent);
		assertEquals(asList("Sunrise Talk", "Stargazing Night", "Full Moon", "Astronomy Exhibition"),
				titles(activity, R.id.eventListCalendar));
		assertEquals(asList("Sunrise Talk", "Stargazing Night"), titles(activity, R.id.eventCalendar));
		assertEquals("A", icons(activity, 10));
		click(activity, R.id.cbEvent);
		// Level 1 keeps Jupiter at Opposition (level 1) but drops Perseid (level 2) and Moon near
		// Saturn (level 3), so day 15 loses its icon; level 2 adds Perseid back, and level 3 shows
		// everything.
		click(activity, R.id.imgLevel1);
		assertEquals(asList("Sunrise Talk", "Stargazing Night", "Jupiter at Opposition", "Full Moon",
				"Astronomy Exhibition"), titles(activity, R.id.eventListCalendar));
		assertEquals("", icons(activity, 15));
		click(activity, R.id.imgLevel2);
		assertEquals(asList("Sunrise Talk", "Stargazing Night", "Jupiter at Opposition", "Full Moon",
				"Perseid Meteor Shower", "Astronomy Exhibition"), titles(activity, R.id.eventListCalendar));
		assertEquals("E", icons(activity, 15));
		click(activity, R.id.imgLevel3);
		assertEquals(THIS_MONTH, titles(activity, R.id.eventListCalendar));
	}

	@Test
	public void aRowOpensTheDetailWithItsFieldsAndDates() {
		CalendarDetailActivity detail = openDetail(open(), "Perseid Meteor Shower");
		assertEquals("Perseid Meteor Shower", text(detail, R.id.txtTitle));
		assertEquals("Up to 60 meteors an hour", text(detail, R.id.txtDesc));
		assertEquals("22:00 - 23:30", text(detail, R.id.txtTime));
		assertEquals("Best after midnight", text(detail, R.id.txtRemarks));
		// Perseid's two dates each appear on their own line: day 15 of this month, then day 3 of
		// next month.
		assertEquals(date(0, 15, "d MMM yyyy, EEEE") + "\n" + date(1, 3, "d MMM yyyy, EEEE"), text(detail, R.id.txtDate));
		// All six speaker, venue and details views, with their headers, must be GONE for this
		// event.
		for (int id : new int[] { R.id.txtSpeaker, R.id.txtSpeaker_header, R.id.txtVenue, R.id.txtVenue_header,
				R.id.txtDetails, R.id.txtDetails_header }) {
			assertEquals(View.GONE, detail.findViewById(id).getVisibility());
		}
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void aRowOpensTheDetailWithEachDateOnALineInChinese() {
		// The zh-rTW qualifier switches the app's locale. The expected dates use a Traditional
		// Chinese pattern of year, month name, day and weekday, still one date per line.
		CalendarDetailActivity detail = openDetail(open(), "Perseid Meteor Shower");
		DateTimeFormatter chinese = DateTimeFormatter.ofPattern("yyyy年MMMMdd日, EEEE", Locale.TRADITIONAL_CHINESE);
		assertEquals(LocalDate.now().withDayOfMonth(15).format(chinese) + "\n"
				+ LocalDate.now().plusMonths(1).withDayOfMonth(3).format(chinese), text(detail, R.id.txtDate));
	}
}
