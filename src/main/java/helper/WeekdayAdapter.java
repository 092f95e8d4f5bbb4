package helper;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The weekday names above the phone's month grid.
 */
public class WeekdayAdapter extends ArrayAdapter<String> {

	/**
	 * Shows the names in the list's order, one per cell, laid out with the given resource.
	 */
	public WeekdayAdapter(Context context, int resource, List<String> names) {
		super(context, resource, names);
	}
}
