/*
 * Builds a dialog with two NumberPickers, a 1-12 month and a year window around the start year,
 * and hands the choice to the listener when OK is pressed. The arguments must hold both keys
 * before the dialog is created. setOnDateSetListener must be called before OK is pressed, because
 * onClick calls the listener directly.
 */
package calendarui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Picks a month and a year. The arguments "defaultMonth" (1-12) and "defaultYear" set the start;
 * OK reports the month 0-based, as DatePickerDialog does.
 */
public class MonthYearPickerDialog extends DialogFragment {
	private DatePickerDialog.OnDateSetListener listener;

	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final NumberPicker monthPicker = new NumberPicker(getActivity());
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setValue(getArguments().getInt("defaultMonth"));

		final NumberPicker yearPicker = new NumberPicker(getActivity());
		int year = getArguments().getInt("defaultYear");
		// The year picker spans twenty-one years with the start year in the middle. A choice can
		// never fall outside that window.
		yearPicker.setMinValue(year - 10);
		yearPicker.setMaxValue(year + 10);
		yearPicker.setValue(year);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.addView(monthPicker);
		layout.addView(yearPicker);

		return new AlertDialog.Builder(getActivity()).setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The month shifts from 1-12 to 0-11, so picking March (3) reports 2. The
						// day is always 1, and the DatePicker argument is null, so listeners must
						// not read it.
						listener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue() - 1, 1);
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}
}
