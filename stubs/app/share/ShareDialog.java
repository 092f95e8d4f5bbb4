/*
 * Stand-in for an outside social-network share SDK's share dialog, not a rebuild of that service:
 * it can show a request that has a link, and showing it opens the link with an ACTION_VIEW intent.
 */
package share;

import android.app.Activity;
import android.content.Intent;

public class ShareDialog {
	public enum Mode {
		AUTOMATIC
	}

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public boolean canShow(ShareRequest request, Mode mode) {
		return request.link != null;
	}

	public void show(ShareRequest request, Mode mode) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, request.link));
	}
}
