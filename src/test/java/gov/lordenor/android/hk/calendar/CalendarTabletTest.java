/*
 * Tests the tablet layout, chosen by the sw800dp qualifier. Grid cells list event titles, a tapped
 * day fills a popup and a right-hand hour panel, and bottom bars move by year, month and day.
 * texts collects TextView texts by id from a view tree. hourPanel derives the expected event
 * positions from the panel's width and the right_list_height dimension. panelViews reads the
 * laid-out views in the same text format, so the two lists can be compared directly.
 */
package gov.lordenor.android.hk.calendar;

import static gov.lordenor.android.hk.calendar.CalendarTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordenor.starhoppers3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import model.CalendarEvent;

/** The calendar on a tablet (R.bool.isTablet), opened from MainActivity with the events server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp")
public class CalendarTabletTest {

	/** The texts of the TextViews with this id under a view, in order. */
	static List<String> texts(View root, int id) {
		// Depth-first, in child order; passing View.NO_ID collects the TextViews that have no id,
		// such as the hour panel's event views.
		List<String> texts = new ArrayList<>();
		if (root instanceof TextView && root.getId() == id) {
			texts.add(((TextView) root).getText().toString());
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return texts;
	}

	/**
	 * Day 10's events by start time: 08:00, 19:00, 20:00 and 21:30.
	 */
	static final List<String> DAY_10 = asList("Sunrise Talk", "Stargazing Night", "Jupiter at Opposition", "Moon near Saturn");

	@Test
	public void theGridShowsTitlesAndMarksToday() {
		CalendarActivity activity = open();
		assertEquals(DAY_10, texts(cell(activity, 10), R.id.eventTitle));
		assertEquals(asList("Full Moon"), texts(cell(activity, 12), R.id.eventTitle));
		int today = LocalDate.now().getDayOfMonth();
		// Today's date area has a 0x33000000 background. today % 28 + 1 always picks a different
		// day that exists in every month: 28 gives 1 and 31 gives 4. That other day's colour must
		// be 0.
		assertEquals(0x33000000, ((ColorDrawable) cell(activity, today).findViewById(R.id.cell_date_layout).getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) cell(activity, today % 28 + 1).findViewById(R.id.cell_date_layout).getBackground()).getColor());
	}

	@Test
	public void tappingADayShowsThePopupAndTheHourPanel() {
		CalendarActivity activity = open();
		tapDay(activity, 10);
		ViewGroup popup = activity.findViewById(R.id.calendar_eventwindow);
		assertEquals(DAY_10, texts(popup, R.id.item_calendar_popup_title));
		assertEquals(DAY_10, texts(activity.findViewById(R.id.calender_right_eventcontainer), View.NO_ID));
		// The popup's children follow DAY_10's order, so child 1 is Stargazing Night. Its intent
		// carries the CalendarEvent under "event" and type 0.
		popup.getChildAt(1).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals("Stargazing Night", ((CalendarEvent) detail.getSerializableExtra("event")).titleEn);
		assertEquals(0, detail.getIntExtra("type", -1));
		tapDay(activity, 20);
		assertEquals(asList("Astronomy Exhibition"), texts(popup, R.id.item_calendar_popup_title));
		// Astronomy Exhibition is all-day, so it goes to the all-day container, not the hour
		// panel.
		assertEquals(asList("Astronomy Exhibition"), texts(activity.findViewById(R.id.calender_right_alldayevent_container), View.NO_ID));
	}

	@Test
	public void theYearMonthAndDayBarsNavigate() {
		CalendarActivity activity = open();
		click(activity, R.id.imgList);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llBottomSelectBarOnList).getVisibility());
		click(activity, R.id.txtBottomMonthNext);
		assertEquals(date(1, 1, "MMMM yyyy").toUpperCase(), activity.listMonthYearTablet.getText().toString());
		assertEquals(asList("Perseid Meteor Shower", "Planetarium Show"), titles(activity, R.id.eventListCalendar));
		click(activity, R.id.txtBottomMonthPrev);
		// After moving to next month and back, txtToDay10 selects day 10 and fills the hour panel.
		click(activity, R.id.txtToDay10);
		assertEquals(DAY_10, texts(activity.findViewById(R.id.calender_right_eventcontainer), View.NO_ID));

		click(activity, R.id.imgMonth);
		int year = LocalDate.now().getYear();
		// Year-next jumps twelve months, and the year label shows the next year. The sample has no
		// events then, so the list is empty.
		click(activity, R.id.txtBottomYearNext);
		assertEquals(date(12, 1, "MMMM yyyy").toUpperCase(), activity.monthYearTablet.getText().toString());
		assertEquals((year + 1) + "", text(activity, R.id.txtBottomYearNow));
		assertTrue(titles(activity, R.id.eventListCalendar).isEmpty());
		// img_cal_left goes from that month back twelve months, to the current one; txtToMonth1
		// jumps to January of the current year.
		click(activity, R.id.img_cal_left);
		assertEquals(date(0, 1, "MMMM yyyy").toUpperCase(), activity.monthYearTablet.getText().toString());
		click(activity, R.id.txtToMonth1);
		assertEquals("JANUARY " + year, activity.monthYearTablet.getText().toString());
	}

	/**
	 * An event sits one column right of the highest earlier one it overlaps, and a chain of
	 * overlaps shares the width: 19:00-21:00, 20:00-22:00, 21:30-23:00 take a third each; 08:00-09:00
	 * takes it all. A day chosen in month view fills the panel that List shows; the tapped
	 * month-list row is drawn brighter.
	 */
	@Test
	public void overlappingEventsShareTheHourPanelWidth() {
		CalendarActivity activity = open();
		tapDay(activity, 10);
		click(activity, R.id.imgList);
		// A day tapped in month view fills the panel shown in list mode, all in the normal colour.
		assertEquals(hourPanel(activity, "20ffffff"), panelViews(activity));
		((ListView) activity.findViewById(R.id.eventListCalendar)).performItemClick(null, 2, 0);
		idle();
		assertEquals(hourPanel(activity, "50ffffff"), panelViews(activity));
	}

	/** Day 10's events as the hour panel should hold them, Jupiter at Opposition in the colour given. */
	static List<String> hourPanel(CalendarActivity activity, String jupiterColour) {
		// Worked example with w 900 and hour 60: Sunrise 0+900 480+60, Stargazing 0+300 1140+120,
		// Jupiter 300+300 1200+120, Moon 600+300 1290+90. w / 3 truncates, so the third column
		// starts at 2 * (w / 3).
		int w = activity.findViewById(R.id.calender_right_eventcontainer).getWidth();
		int hour = activity.getResources().getDimensionPixelSize(R.dimen.right_list_height);
		// A zero width would mean the panel had not been laid out, and the expected values would
		// collapse to zero.
		assertTrue(w > 0);
		return asList("Sunrise Talk 0+" + w + " " + 8 * hour + "+" + hour + " 20ffffff",
				"Stargazing Night 0+" + w / 3 + " " + 19 * hour + "+" + 2 * hour + " 20ffffff",
				"Jupiter at Opposition " + w / 3 + "+" + w / 3 + " " + 20 * hour + "+" + 2 * hour + " " + jupiterColour,
				"Moon near Saturn " + 2 * (w / 3) + "+" + w / 3 + " " + (21 * hour + hour / 2) + "+" + 3 * hour / 2 + " 20ffffff");
	}

	/** The hour panel's event views: title, left margin + width, top margin + height, colour. */
	static List<String> panelViews(CalendarActivity activity) {
		ViewGroup panel = activity.findViewById(R.id.calender_right_eventcontainer);
		List<String> views = new ArrayList<>();
		// Child 0 is skipped; only the children after it are compared.
		for (int i = 1; i < panel.getChildCount(); i++) {
			TextView view = (TextView) panel.getChildAt(i);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// Integer.toHexString drops leading zeros; 0x20FFFFFF gives "20ffffff".
			views.add(view.getText() + " " + lp.leftMargin + "+" + lp.width + " " + lp.topMargin + "+" + lp.height + " "
					+ Integer.toHexString(((ColorDrawable) view.getBackground()).getColor()));
		}
		return views;
	}
}
