/*
 * Tests the detail screen for Stargazing Night, opened from the month list. It covers adding the
 * event to the device calendar through a provider under the "com.android.calendar" authority, the
 * path where calendar permission is denied, and the intents started by the details link and each
 * share choice. FakeCalendarProvider records inserted events in memory and answers lookups by
 * title and start time, so a second add can find the first one. Results are read from the latest
 * AlertDialog, the latest toast and the activity's queue of started intents, which each read
 * consumes in order.
 */
package gov.lordenor.android.hk.calendar;

import static gov.lordenor.android.hk.calendar.CalendarTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;

import com.lordenor.starhoppers3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/** The detail screen of the sample's Stargazing Night (day 10, 19:00-21:00, a details link). */
@RunWith(RobolectricTestRunner.class)
public class CalendarDetailActivityTest {
	/**
	 * Stargazing Night's details link in the sample file; the Facebook share also opens it.
	 */
	static final String LINK = "https://museum.example/stargazing";

	/** The device's Calendar Provider as the detail screen uses it: one calendar, events by title and start. */
	public static class FakeCalendarProvider extends ContentProvider {
		/**
		 * The ContentValues of each insert into /events, in insert order; tests read the title and
		 * dtstart from them.
		 */
		final List<ContentValues> events = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Each matching row is id 1 with deleted "0". With null args, every item in the walked
			// list matches.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "deleted" });
			// For /calendars it walks one empty ContentValues, so a null-args query finds a single
			// calendar; any other path walks the recorded events.
			for (ContentValues event : uri.getPath().equals("/calendars") ? List.of(new ContentValues()) : events) {
				// An event matches when its title equals args[0] and its dtstart, as a decimal
				// string, equals args[1]; args[1] must therefore be the epoch milliseconds as
				// text.
				if (args == null || (event.getAsString("title").equals(args[0]) && event.getAsString("dtstart").equals(args[1]))) {
					cursor.addRow(new Object[] { 1, "0" });
				}
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only inserts into /events are recorded, but every insert returns the URI with "1"
			// appended as the new row's id.
			if (uri.getPath().equals("/events")) {
				events.add(values);
			}
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * delete and update change nothing and report 0 rows; getType returns null.
		 */
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static String lastMessage() {
		// The screen reports each add-to-calendar outcome in an AlertDialog, so the latest
		// dialog's message is the latest result.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addToCalendarAddsTheEventThenSaysItIsThere() {
		FakeCalendarProvider provider = Robolectric.setupContentProvider(FakeCalendarProvider.class, "com.android.calendar");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
				Manifest.permission.WRITE_CALENDAR);
		CalendarDetailActivity detail = openDetail(open(), "Stargazing Night");
		// The first click inserts one event titled Stargazing Night. Its dtstart is day 10 at
		// 19:00 in the system's default zone, in epoch milliseconds.
		detail.findViewById(R.id.img_add_to_cal).performClick();
		assertEquals(detail.getString(R.string.add_to_calendar_success), lastMessage());
		assertEquals(1, provider.events.size());
		assertEquals("Stargazing Night", provider.events.get(0).getAsString("title"));
		assertEquals(LocalDate.now().withDayOfMonth(10).atTime(19, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				(long) provider.events.get(0).getAsLong("dtstart"));
		// The second click's lookup by title and start finds the stored event, so the screen
		// reports that it is already there and adds nothing.
		detail.findViewById(R.id.img_add_to_cal).performClick();
		assertEquals(detail.getString(R.string.add_to_calendar_already), lastMessage());
		assertEquals(1, provider.events.size());
	}

	@Test
	public void addToCalendarWithoutPermissionAddsNothing() {
		FakeCalendarProvider provider = Robolectric.setupContentProvider(FakeCalendarProvider.class, "com.android.calendar");
		// With both calendar permissions denied, the click reports failure and the provider
		// records no insert.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR,
				Manifest.permission.WRITE_CALENDAR);
		CalendarDetailActivity detail = openDetail(open(), "Stargazing Night");
		detail.findViewById(R.id.img_add_to_cal).performClick();
		assertEquals(detail.getString(R.string.add_to_calendar_fail), lastMessage());
		assertTrue(provider.events.isEmpty());
	}

	@Test
	public void theLinkAndEachShareChoiceStartTheirIntents() {
		CalendarDetailActivity detail = openDetail(open(), "Stargazing Night");
		// The details link starts ACTION_VIEW on LINK.
		detail.findViewById(R.id.txtDetails).performClick();
		Intent started = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(LINK, started.getDataString());

		detail.findViewById(R.id.img_share).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.menu_layout).getVisibility());
		detail.findViewById(R.id.menu_email).performClick();
		// The email choice starts a chooser whose EXTRA_INTENT is a mailto intent. Its subject is
		// the title, and its text begins with the title, a blank line and the description; the
		// share menu hides afterwards.
		Intent email = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:", email.getDataString());
		assertEquals("Stargazing Night", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Stargazing Night\n\nLook at the planets"));
		assertEquals(View.GONE, detail.findViewById(R.id.menu_layout).getVisibility());

		// Until com.whatsapp is installed in the shadow package manager, the choice only shows the
		// whatsapp_not_found toast and starts nothing. Afterwards it starts a chooser wrapping
		// ACTION_SEND aimed at that package.
		detail.findViewById(R.id.menu_whatsapp).performClick();
		assertEquals(detail.getString(R.string.whatsapp_not_found), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(detail).getNextStartedActivity());
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(detail.getPackageManager()).installPackage(whatsapp);
		detail.findViewById(R.id.menu_whatsapp).performClick();
		Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.whatsapp", send.getPackage());

		detail.findViewById(R.id.menu_sms).performClick();
		// The SMS intent is started directly, not wrapped in a chooser, with an sms: URI and the
		// text in sms_body.
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals("sms:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("Stargazing Night"));

		detail.findViewById(R.id.menu_twitter).performClick();
		// The tweet text is URL-encoded, so the title's space appears as %20.
		assertTrue(shadowOf(detail).getNextStartedActivity().getDataString()
				.startsWith("https://www.twitter.com/intent/tweet?text=Stargazing%20Night"));

		detail.findViewById(R.id.menu_facebook).performClick();
		Intent facebook = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals(LINK, facebook.getDataString());
	}
}
