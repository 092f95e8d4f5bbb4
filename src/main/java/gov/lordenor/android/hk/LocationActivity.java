/*
 * Lets the user pick a place and hands it back to the calling screen as an activity result. A raw
 * city list is parsed once into arrayData, while locationList holds the rows now visible;
 * afterTextChanged rebuilds it by substring match on the name in the current language, and
 * LocationAdapter draws those rows and copies a tapped name into the text box. The search icon
 * returns the entry whose name equals the typed text, the GPS icon returns only a flag, and the
 * edit icon opens a dialog that turns typed degrees, minutes and seconds into decimal coordinates.
 * Each place result carries both names plus lon and lat as strings.
 */
package gov.lordenor.android.hk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lordenor.starhoppers3.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import locale.LocaleHelper;

/**
 * Implements TextWatcher itself so that afterTextChanged can refilter the list; a separate
 * anonymous watcher added in onCreate only swaps the search icon.
 */
public class LocationActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
	ListView listView_location;
	ImageView imageView_gps, imageView_edit, imageView_search;
	EditText edittext_location;
	/**
	 * Scratch slot for the JSON entry being read; every loop overwrites it, so it has no meaning
	 * between calls.
	 */
	JSONObject data;
	/**
	 * Full parsed city list, never filtered, so filtering and searching always scan every entry.
	 */
	JSONArray arrayData = null;
	/**
	 * Rows now visible. A text change replaces it with a new list rather than clearing it, and the
	 * adapter reads the field afresh on each call.
	 */
	ArrayList<JSONObject> locationList = new ArrayList<JSONObject>();
	LocationAdapter locationAdapter;
	boolean isTablet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Phones are locked to portrait before super.onCreate creates the activity; tablets are
		// left unlocked.
		isTablet = getResources().getBoolean(R.bool.isTablet);

		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);

		// Every city is shown at first. An element that is not a JSON object is logged and
		// skipped, so list positions can differ from arrayData indexes.
		arrayData = getJSONArray(R.raw.city);
		locationList = new ArrayList<JSONObject>();
		for (int i = 0; i < arrayData.length(); i++) {
			try {
				data = arrayData.getJSONObject(i);
				locationList.add(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		listView_location = (ListView) findViewById(R.id.listView_location);
		edittext_location = (EditText) findViewById(R.id.edittext_location);
		imageView_gps = (ImageView) findViewById(R.id.imageView_gps);
		imageView_edit = (ImageView) findViewById(R.id.imageView_edit);
		imageView_search = (ImageView) findViewById(R.id.imageView_search);
		locationAdapter = new LocationAdapter(this);
		listView_location.setAdapter(locationAdapter);
		listView_location.setOnItemClickListener(locationAdapter);
		listView_location.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		// Only swaps the search icon, a tick while text is present and a magnifier when the box is
		// empty; onTextChanged and afterTextChanged do the same thing.
		edittext_location.addTextChangedListener(new TextWatcher() {


			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if (s.length() > 0) {
					imageView_search.setImageResource(R.drawable.search_bar_icon_tick);
				} else {
					imageView_search.setImageResource(R.drawable.search_bar_icon_magnifying);
				}				}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					imageView_search.setImageResource(R.drawable.search_bar_icon_tick);
				} else {
					imageView_search.setImageResource(R.drawable.search_bar_icon_magnifying);
				}
			}
		});
		// Second watcher, the activity itself, whose afterTextChanged does the filtering.
		edittext_location.addTextChangedListener(this);

		imageView_gps.setOnClickListener(this);
		imageView_search.setOnClickListener(this);
		imageView_edit.setOnClickListener(this);

	}

	/**
	 * Reads the outer locationList by position at every call, so replacing that list and calling
	 * notifyDataSetChanged is enough to refresh the rows; it also handles row taps.
	 */
	public class LocationAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private Context context;

		public LocationAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return locationList.size();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position is caught and logged, and null is returned instead of an
			// exception.
			try {
				return locationList.get(position);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView cityName;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A row is inflated only when no recycled view is offered, and its TextView is cached
			// in the tag so recycled rows skip the lookup.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_location, null);

				holder.cityName = (TextView) convertView.findViewById(R.id.txt_city);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// The label follows the current language: the zh_TW name only when the language is
				// exactly "zh_TW", the English name otherwise. A missing key is logged and the
				// label is not set.
				if (LocaleHelper.getLanguage(_self).equals("zh_TW")) {
					holder.cityName.setText(locationList.get(position).getString("name_zh_TW"));
				} else {
					holder.cityName.setText(locationList.get(position).getString("name_en"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				if (LocaleHelper.getLanguage(_self).equals("zh_TW")) {

					edittext_location.setText(locationList.get(position).getString("name_zh_TW"));
				} else {
					edittext_location.setText(locationList.get(position).getString("name_en"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The result carries only the isUseGPS flag, with no names and no coordinates.
		case R.id.imageView_gps:
			Intent gpsResult = new Intent();
			gpsResult.putExtra("isUseGPS", true);
			setResult(Activity.RESULT_OK, gpsResult);
			finish();
			break;
		// Looks for a name equal to the typed text, ignoring case. Under zh_TW the Chinese names
		// are tried first, and the English loop below then runs in every language. A match sets
		// both names plus lon and lat and calls finish, but finish does not stop the loops, so a
		// later match replaces the result set earlier. With no match the screen stays open and
		// shows nothing.
		case R.id.imageView_search:
			if (LocaleHelper.getLanguage(_self).equals("zh_TW")) {
				for (int i = 0; i < arrayData.length(); i++) {
					try {
						data = arrayData.getJSONObject(i);
						if ((data.getString("name_zh_TW").toLowerCase()).equals(edittext_location.getEditableText().toString().toLowerCase())) {
							Intent locations = new Intent();
							locations.putExtra("locationEnglish", data.getString("name_en"));
							locations.putExtra("locationChinese", data.getString("name_zh_TW"));
							locations.putExtra("lon", data.getString("lon"));
							locations.putExtra("lat", data.getString("lat"));
							setResult(Activity.RESULT_OK, locations);
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			for (int i = 0; i < arrayData.length(); i++) {
				try {
					data = arrayData.getJSONObject(i);
					if ((data.getString("name_en").toLowerCase()).equals(edittext_location.getEditableText().toString().toLowerCase())) {
						intent = new Intent();
						intent.putExtra("locationEnglish", data.getString("name_en"));
						intent.putExtra("locationChinese", data.getString("name_zh_TW"));
						intent.putExtra("lon", data.getString("lon"));
						intent.putExtra("lat", data.getString("lat"));
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;
		// Manual entry of coordinates instead of picking a city.
		case R.id.imageView_edit:
			openInputDialog();
			break;
		}
	}

	/**
	 * Builds a dialog in which degree1, minutes1 and seconds1 hold the longitude and degree2,
	 * minutes2 and seconds2 hold the latitude, with east and north choices. Confirm validates the
	 * values and returns them as the result; cancel only dismisses.
	 */
	public void openInputDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_location_input);

		final Button okayButton = (Button) dialog.findViewById(R.id.confirm_button);
		Button cancelButton = (Button) dialog.findViewById(R.id.dialog_cancel_buttton);
		final RadioButton eastButton = (RadioButton) dialog.findViewById(R.id.easttbtn);
		final RadioButton northButton = (RadioButton) dialog.findViewById(R.id.northbtn);

		dialog.setTitle(R.string.location_popup_title);
		okayButton.setText(R.string.confirm);
		cancelButton.setText(R.string.cancel);
		okayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final EditText degree1 = (EditText) dialog.findViewById(R.id.degree1);
				final EditText minutes1 = (EditText) dialog.findViewById(R.id.minutes1);
				final EditText seconds1 = (EditText) dialog.findViewById(R.id.seconds1);
				final EditText degree2 = (EditText) dialog.findViewById(R.id.degree2);
				final EditText minutes2 = (EditText) dialog.findViewById(R.id.minutes2);
				final EditText seconds2 = (EditText) dialog.findViewById(R.id.seconds2);
				// Both degree fields are required. Empty minutes and seconds are written back into
				// their fields as "0", so the parses below succeed and the label shows them.
				if ((degree1.getText().toString().isEmpty() == false) && degree2.getText().toString().isEmpty() == false) {
					if (minutes1.getText().toString().isEmpty() == true) {
						minutes1.setText("0");
					}
					if (minutes2.getText().toString().isEmpty() == true) {
						minutes2.setText("0");
					}
					if (seconds1.getText().toString().isEmpty() == true) {
						seconds1.setText("0");
					}
					if (seconds2.getText().toString().isEmpty() == true) {
						seconds2.setText("0");
					}
					try {
						double calcLon;
						String longDirection;
						// East keeps the value. West subtracts it from 360, putting it in the
						// 180–360 range: 114°10′0″ W gives 360 - 114.1667 = 245.8333.
						if (eastButton.isChecked()) {
							calcLon = convertToDecimal(Double.parseDouble(degree1.getText().toString()), Double.parseDouble(minutes1.getText().toString()),
									Double.parseDouble(seconds1.getText().toString()));
							longDirection = "E";
						} else {
							calcLon = 360 - convertToDecimal(Double.parseDouble(degree1.getText().toString()), Double.parseDouble(minutes1.getText().toString()),
									Double.parseDouble(seconds1.getText().toString()));
							longDirection = "W";
						}
						double calcLat;
						String latDirectons;
						// North keeps the value and south negates it: 22°30′0″ S gives -22.5.
						if (northButton.isChecked()) {
							calcLat = convertToDecimal(Double.parseDouble(degree2.getText().toString()), Double.parseDouble(minutes2.getText().toString()),
									Double.parseDouble(seconds2.getText().toString()));
							latDirectons = "N";
						} else {
							calcLat = -1 * convertToDecimal(Double.parseDouble(degree2.getText().toString()), Double.parseDouble(minutes2.getText().toString()),
									Double.parseDouble(seconds2.getText().toString()));
							latDirectons = "S";
						}
						// Ranges are checked on the typed values, which carry no sign: longitude
						// degrees 0–180, latitude degrees 0–90, minutes and seconds 0–59. A value that
						// cannot be parsed, such as a lone ".", makes parseDouble throw, and the catch
						// below shows the message for missing degrees.
						if ((Double.parseDouble(degree1.getText().toString()) < 0.0) || (Double.parseDouble(degree1.getText().toString()) > 180.0)) {
							Toast.makeText(_self, getString(R.string.location_popup_error_long), Toast.LENGTH_SHORT).show();
						} else if ((Double.parseDouble(degree2.getText().toString()) < 0.0) || (Double.parseDouble(degree2.getText().toString()) > 90.0)) {
							Toast.makeText(_self, getString(R.string.location_popup_error_lat), Toast.LENGTH_SHORT).show();
						} else if (((Double.parseDouble(minutes1.getText().toString()) < 0.0) || (Double.parseDouble(minutes1.getText().toString()) > 59.0))
								|| ((Double.parseDouble(minutes2.getText().toString()) < 0.0) || (Double.parseDouble(minutes2.getText().toString()) > 59.0))) {
							Toast.makeText(_self, getString(R.string.location_popup_error_min), Toast.LENGTH_SHORT).show();
						} else if (((Double.parseDouble(seconds1.getText().toString()) < 0.0) || (Double.parseDouble(seconds1.getText().toString()) > 59.0))
								|| ((Double.parseDouble(seconds2.getText().toString()) < 0.0) || (Double.parseDouble(seconds2.getText().toString()) > 59.0))) {
							Toast.makeText(_self, getString(R.string.location_popup_error_sec), Toast.LENGTH_SHORT).show();
						} else {
							// Both name extras get the same text, latitude first, as typed, for
							// example 22°30′0″N, 114°10′0″E. lon and lat carry the decimal values
							// as strings, under the same extra keys the city search uses.
							Intent coord = new Intent();
							coord.putExtra("locationEnglish", degree2.getText().toString() + "°" + minutes2.getText().toString() + "′" + seconds2.getText().toString()
									+ "″" + latDirectons + ", " + degree1.getText().toString() + "°" + minutes1.getText().toString() + "′" + seconds1.getText().toString()
									+ "″" + longDirection);
							coord.putExtra("locationChinese", degree2.getText().toString() + "°" + minutes2.getText().toString() + "′" + seconds2.getText().toString()
									+ "″" + latDirectons + ", " + degree1.getText().toString() + "°" + minutes1.getText().toString() + "′" + seconds1.getText().toString()
									+ "″" + longDirection);
							coord.putExtra("lon", String.valueOf(calcLon));
							coord.putExtra("lat", String.valueOf(calcLat));
							// The dialog is dismissed before the activity finishes.
							dialog.dismiss();
							setResult(Activity.RESULT_OK, coord);
							finish();
						}
					} catch (NumberFormatException e) {
						Toast.makeText(_self, getString(R.string.location_popup_error_empty_lat_long), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(_self, getString(R.string.location_popup_error_empty_lat_long), Toast.LENGTH_SHORT).show();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// Degrees, minutes and seconds to decimal degrees; the sign follows the degrees.
	public double convertToDecimal(double degrees, double minutes, double seconds) {
		// Minutes and seconds count without sign and are folded in as (m + s/60)/60: 114, 10, 30
		// gives 114 + 10.5/60 = 114.175, and -114, 10, 30 gives -114.175.
		double decimal = Math.abs(degrees) + (Math.abs(minutes) + Math.abs(seconds) / 60) / 60;
		return degrees < 0 ? -decimal : decimal;
	}

	/**
	 * Only afterTextChanged does work for this watcher; the other two callbacks are required by
	 * the interface.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Rebuilds the visible rows from the full array on every edit. An entry stays if its name
		// in the current language contains the typed text, ignoring case, so an empty box keeps
		// every readable entry. Typing "ong" keeps each English name that contains "ong" anywhere.
		locationList = new ArrayList<JSONObject>();
		if (LocaleHelper.getLanguage(_self).equals("zh_TW")) {
			for (int i = 0; i < arrayData.length(); i++) {
				try {
					data = arrayData.getJSONObject(i);
					if ((data.getString("name_zh_TW").toLowerCase()).indexOf(s.toString().toLowerCase()) != -1) {
						locationList.add(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else {
			for (int i = 0; i < arrayData.length(); i++) {
				try {
					data = arrayData.getJSONObject(i);
					if ((data.getString("name_en").toLowerCase()).indexOf(s.toString().toLowerCase()) != -1) {
						locationList.add(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		// The adapter reads the replaced locationList field, so this call alone redraws the
		// filtered rows.
		locationAdapter.notifyDataSetChanged();
	}
}
