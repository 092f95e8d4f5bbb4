/*
 * Converts density-independent pixels to whole pixels using the display's density scale.
 */
package common;

import android.content.Context;

public class DisplayUtils {

	public static int dpToPx(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
