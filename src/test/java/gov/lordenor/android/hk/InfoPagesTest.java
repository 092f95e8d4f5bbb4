/*
 * Checks that three of the sky view's buttons each start the expected page and that each page
 * shows its text. It then tries one action per page: the about page's images start map and dial
 * intents, and the terms page's back button finishes the page.
 */
package gov.lordenor.android.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lordenor.starhoppers3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The star tips, about and terms pages, opened from the sky view's buttons. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

	/** Taps the sky view's button and shows the page it starts, checking it shows the given text. */
	static <T extends Activity> T open(int button, Class<T> page, int text) {
		MainActivity main = SkyTestSupport.startMain();
		main.findViewById(button).performClick();
		// Robolectric records started intents instead of launching them. The recorded intent is
		// then used to build a fresh activity of the page class.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(page.getName(), started.getComponent().getClassName());
		T activity = Robolectric.buildActivity(page, started).setup().get();
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view must carry the text, so a missing or duplicated label fails the check.
		assertEquals(1, found.size());
		return activity;
	}

	@Test
	public void starTipsPageShowsTheTips() {
		open(R.id.btn_star_tips, StarTipsActivity.class, R.string.startips_text);
	}

	@Test
	public void aboutPageImagesOpenTheMapAndTheDialer() {
		AboutUsActivity about = open(R.id.btn_about, AboutUsActivity.class, R.string.aboutus_title);
		about.findViewById(R.id.imgAddress).performClick();
		// Each click records one intent, which is read right after that click.
		Intent map = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo", map.getData().getScheme());
		about.findViewById(R.id.imgPhone).performClick();
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
	}

	@Test
	public void termsBackButtonReturns() {
		TNCActivity terms = open(R.id.btn_terms, TNCActivity.class, R.string.tnc_title);
		terms.findViewById(R.id.btn_back).performClick();
		assertTrue(terms.isFinishing());
	}
}
