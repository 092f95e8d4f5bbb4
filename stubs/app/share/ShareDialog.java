/*
 * Stand-in for an outside social-network share SDK's share dialog, not a rebuild of that service:
 * it can show a request that has a link, and showing it opens the link with an ACTION_VIEW intent.
 */
package i1;

import android.app.Activity;
import android.content.Intent;

import h1.f_2;

public class a_2 {
	public enum d_2 {
		AUTOMATIC
	}

	private final Activity activity;

	public a_2(Activity activity) {
		this.activity = activity;
	}

	public boolean p(f_2 content, d_2 mode) {
		return content.link != null;
	}

	public void w(f_2 content, d_2 mode) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, content.link));
	}
}
