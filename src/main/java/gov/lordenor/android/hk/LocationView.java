/*
 * A compound view for choosing a place, with a search box, a list of matching places, and buttons
 * for GPS, search and manual coordinate entry. Places are JSON objects with name_zh_TW, name_en,
 * lat and lon strings, held in locationArray; places is the filtered subset that the inner
 * PlaceAdapter shows. Typing filters the list by substring, and tapping a row copies its name into
 * the box. The search button reports an exact name match to the registered
 * OnLocationSelectedListener, and the edit button opens a degrees-minutes-seconds dialog whose
 * result goes to the same listener. Which name field is shown and matched depends on whether
 * LocaleHelper reports zh_TW.
 */
package gov.lordenor.android.hk;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lordenor.starhoppers3.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import locale.LocaleHelper;

public class LocationView extends LinearLayout {

    EditText searchInput;
    ImageView gpsButton, searchButton, editButton;
    ListView listView;
    /**
     * The filtered entries the adapter displays; they are the same JSONObject instances held in
     * locationArray, not copies.
     */
    List<JSONObject> places;

    PlaceAdapter adapter;
    /**
     * The full list. It is null until setLocationArray runs, either when called from outside or on
     * the first text change, which loads the raw city resource.
     */
    JSONArray locationArray;
    Context context;

    OnLocationSelectedListener searchListener;
    OnGpsClickListener gpsListener;

    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {

        // Inflates the layout into this LinearLayout itself, so the views found below are its
        // children.
        inflate(context, R.layout.dialog_location, this);
        searchInput = (EditText) findViewById(R.id.edittext_location);
        gpsButton = (ImageView) findViewById(R.id.imageView_gps);
        searchButton = (ImageView) findViewById(R.id.imageView_search);
        editButton = (ImageView) findViewById(R.id.imageView_edit);
        listView = (ListView) findViewById(R.id.listView_location);

        // Created before the adapter, which reads it in getCount and getView.
        places = new ArrayList<JSONObject>();
        gpsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            if (gpsListener != null) {
                gpsListener.onGpsClick();
            }
            }
        });
        adapter = new PlaceAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which,
                                    long id) {

                try {
                    // which is a position in places, so the name comes from the filtered list the
                    // user sees. A failed lookup is only logged.
                    if (LocaleHelper.getLanguage(context).equals("zh_TW")) {
                        searchInput.setText(places.get(which).getString("name_zh_TW"));
                    } else {
                        searchInput.setText(places.get(which).getString("name_en"));

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        editButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showLocationInputDialog();
            }
        });

        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is looked up when no search listener is registered, or before any list
                // is loaded, when no name can match.
                if (searchListener != null && locationArray != null) {

                    if (LocaleHelper.getLanguage(context).equals("zh_TW")) {
                        // This branch stops at the first exact, case-insensitive match.
                        for (int i = 0; i < locationArray.length(); i++) {
                            try {

                                JSONObject loc = locationArray.getJSONObject(i);
                                if (loc.getString("name_zh_TW").toLowerCase().equals(searchInput.getEditableText().toString().toLowerCase())) {
                                    searchListener.onLocationSelected(loc.getString("name_zh_TW"), loc.getString("name_en"), loc.getString("lat"), loc.getString("lon"));
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {

                        for (int i = 0; i < locationArray.length(); i++) {
                            try {
                                JSONObject loc = locationArray.getJSONObject(i);
                                // Unlike the zh_TW branch there is no break, so every entry whose
                                // English name equals the text is reported, in array order.
                                if (loc.getString("name_en").toLowerCase().equals(searchInput.getEditableText().toString().toLowerCase()))
                                    searchListener.onLocationSelected(loc.getString("name_zh_TW"), loc.getString("name_en"), loc.getString("lat"), loc.getString("lon"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        // Only afterTextChanged does work. It runs on every edit, including the setText from a row
        // tap, so tapping a row also narrows the list to names containing it.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable edit) {
                // The first edit loads the bundled city list when none was set.
                if (locationArray == null) {

                    // setLocationArray also adds every entry to places; the clear below drops
                    // them before the filtered matches are added.
                    setLocationArray(loadLocationsFromRaw(R.raw.city));
                }
                places.clear();

                if (LocaleHelper.getLanguage(context).equals("zh_TW")) {
                    // The match is a case-insensitive substring test: typing "ha" keeps any name
                    // containing "ha", and an empty box keeps every entry.
                    for (int i = 0; i < locationArray.length(); i++) {
                        try {
                            JSONObject loc = locationArray.getJSONObject(i);
                            if (loc.getString("name_zh_TW").toLowerCase().contains(edit.toString().toLowerCase()))
                                places.add(loc);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    for (int i = 0; i < locationArray.length(); i++) {
                        try {
                            JSONObject loc = locationArray.getJSONObject(i);
                            if (loc.getString("name_en").toLowerCase().contains(edit.toString().toLowerCase()))
                                places.add(loc);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The height is recomputed after each refresh because the list is sized to its
                // rows rather than to its parent.
                adapter.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(listView);

            }
        });

        // Runs during construction, when the adapter is normally still empty, so the height starts
        // at 0; it is set again whenever the entries change.
        setListViewHeightBasedOnChildren(listView);


    }

    /**
     * Sets the ListView height to fit at most its first five rows; any further rows are reached by
     * scrolling the list. Each row is built by the adapter and measured with an unspecified
     * height, and the same row view is passed back as convertView, so only one is inflated.
     * Example: three rows of 48 px with 2 px dividers give 144 + 2 × 2 = 148 px, while eight rows
     * still count only five.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        int totalHeight = 0;

        // The width comes from the list's current width, which is 0 before the first layout.
        int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.UNSPECIFIED);

        View listItem = null;
        for (int i = 0; i < adapter.getCount() && i < 5; i++) {
            listItem = adapter.getView(i, listItem, listView);
            if (i == 0) {

                // Only the first row gets layout params; later iterations reuse that same view, so
                // they keep them.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            listItem.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();


        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers lie between rows, so there is one fewer divider than rows counted; max(0, ...)
        // keeps an empty list at height 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, Math.min(adapter.getCount(), 5) - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /*
     * deg: the degree
     * min: minutes
     * sec: seconds
     */
    public double dmsToDecimal(double deg, double min, double sec) {
        // The sign comes from deg alone, and min and sec are added as magnitudes. Example: (-22,
        // 18, 36) gives 22 + (18 + 36/60)/60 = 22.31, then -22.31.
        double decimal = Math.abs(deg) + ((Math.abs(min) + (Math.abs(sec) / 60)) / 60);

        if (deg < 0) {
            decimal = -decimal;
        }
        return decimal;
    }

    /**
     * Reads the whole raw resource as UTF-8 text and parses it as one JSON array, returning null
     * if parsing fails. A read error is only logged, and whatever text was read so far is still
     * parsed.
     */
    protected JSONArray loadLocationsFromRaw(int resource) {
        InputStream inputStream = getResources().openRawResource(resource);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String jsonText = writer.toString();

        try {
            return new JSONArray(jsonText);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * Opens a dialog for manual coordinates. The fields ending in 1 hold longitude and those
     * ending in 2 hold latitude, while the east and north radio buttons choose the hemispheres.
     * Confirm validates, converts and passes the result to the search listener; the dialog stays
     * open after any error.
     */
    public void showLocationInputDialog() {

        final Dialog dialog = new Dialog(context);

        dialog.setContentView(R.layout.dialog_location_input);

        final Button confirmButton = (Button) dialog
                .findViewById(R.id.confirm_button);
        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_cancel_buttton);

        final RadioButton east = (RadioButton) dialog.findViewById(R.id.easttbtn);
        final RadioButton north = (RadioButton) dialog.findViewById(R.id.northbtn);

        dialog.setTitle(R.string.location_popup_title);

        confirmButton.setText(R.string.confirm);
        cancelButton.setText(R.string.cancel);

        confirmButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                double latitude, longitude;

                final EditText degree1 = (EditText) dialog
                        .findViewById(R.id.degree1);
                final EditText minutes1 = (EditText) dialog
                        .findViewById(R.id.minutes1);
                final EditText seconds1 = (EditText) dialog
                        .findViewById(R.id.seconds1);
                final EditText degree2 = (EditText) dialog
                        .findViewById(R.id.degree2);
                final EditText minutes2 = (EditText) dialog
                        .findViewById(R.id.minutes2);
                final EditText seconds2 = (EditText) dialog
                        .findViewById(R.id.seconds2);


                // Degrees are required. Blank minutes and seconds are filled with "0" in the
                // fields themselves, so both the parsing and the label below see 0.
                if (degree1.getText().toString().isEmpty() || degree2.getText().toString().isEmpty()) {

                    Toast.makeText(context
                            , getResources().getString(R.string.location_popup_error_empty_lat_long)
                            , Toast.LENGTH_SHORT).show();
                    return;
                }

                if (minutes1.getText().toString().isEmpty()) {
                    minutes1.setText("0");
                }

                if (minutes2.getText().toString().isEmpty()) {
                    minutes2.setText("0");
                }

                if (seconds1.getText().toString().isEmpty()) {
                    seconds1.setText("0");
                }

                if (seconds2.getText().toString().isEmpty()) {
                    seconds2.setText("0");
                }

                // Non-numeric text, such as a lone ".", makes parseDouble throw
                // NumberFormatException here; it shows the message for missing degrees.
                try {
                    if (east.isChecked()) {


                        longitude = dmsToDecimal
                                (Double.parseDouble(degree1.getText().toString())
                                        , Double.parseDouble(minutes1.getText().toString())
                                        , Double.parseDouble(seconds1.getText().toString()));

                    } else {
                        // West is stored as 360 minus the magnitude, giving longitudes from 0 to
                        // 360 east: 10°30′0″ W becomes 360 − 10.5 = 349.5.
                        longitude = 360 - dmsToDecimal(Double.parseDouble(degree1.getText().toString())
                                , Double.parseDouble(minutes1.getText().toString())
                                , Double.parseDouble(seconds1.getText().toString()));
                    }


                    if (north.isChecked()) {
                        latitude = dmsToDecimal(
                                Double.parseDouble(degree2.getText().toString())
                                , Double.parseDouble(minutes2.getText().toString())
                                , Double.parseDouble(seconds2.getText().toString()));
                    } else {
                        // South latitudes are negated: 22°30′0″ S becomes −22.5.
                        latitude = (-1) * dmsToDecimal(
                                Double.parseDouble(degree2.getText().toString())
                                , Double.parseDouble(minutes2.getText().toString())
                                , Double.parseDouble(seconds2.getText().toString()));
                    }
                } catch (NumberFormatException e) {

                    Toast.makeText(context
                            , getResources().getString(R.string.location_popup_error_empty_lat_long)
                            , Toast.LENGTH_SHORT).show();
                    return;
                }
                // Ranges are checked only after conversion, in this order: longitude degrees
                // 0–180, latitude degrees 0–90, then both minutes and both seconds 0–59. The first
                // failing check shows its message and the converted values are dropped.
                if (Double.parseDouble(degree1.getText().toString()) < 0 || Double.parseDouble(degree1.getText().toString()) > 180) {

                    Toast.makeText(context
                            , getResources().getString(R.string.location_popup_error_long)
                            , Toast.LENGTH_SHORT).show();
                } else if (Double.parseDouble(degree2.getText().toString()) < 0 || Double.parseDouble(degree2.getText().toString()) > 90) {

                    Toast.makeText(context
                            , getResources().getString(R.string.location_popup_error_lat)
                            , Toast.LENGTH_SHORT).show();
                } else if (Double.parseDouble(minutes1.getText().toString()) < 0 || Double.parseDouble(minutes1.getText().toString()) > 59
                        || Double.parseDouble(minutes2.getText().toString()) < 0 || Double.parseDouble(minutes2.getText().toString()) > 59) {

                    Toast.makeText(context
                            , getResources().getString(R.string.location_popup_error_min)
                            , Toast.LENGTH_SHORT).show();
                } else if (Double.parseDouble(seconds1.getText().toString()) < 0 || Double.parseDouble(seconds1.getText().toString()) > 59
                        || Double.parseDouble(seconds2.getText().toString()) < 0 || Double.parseDouble(seconds2.getText().toString()) > 59) {

                    Toast.makeText(context
                            , getResources().getString(R.string.location_popup_error_sec)
                            , Toast.LENGTH_SHORT).show();
                } else {

                    // Builds a label such as 22°18′36″N, 114°10′0″E, with latitude first. It is
                    // sent as both the Chinese and the English name, with lat and lon as decimal
                    // strings.
                    String locstring = degree2.getText().toString() + "°" + minutes2.getText().toString() + "′" +
                            seconds2.getText().toString() + "″" + (north.isChecked() ? "N" : "S") + ", " +
                            degree1.getText().toString() + "°" + minutes1.getText().toString() + "′" + seconds1.getText().toString() + "″"
                            + (east.isChecked() ? "E" : "W");

                    searchListener.onLocationSelected(locstring, locstring, latitude + "", longitude + "");
                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Replaces the full list and appends every entry to places without clearing it first, then
     * refreshes the adapter and the list height.
     */
    public void setLocationArray(JSONArray locationArray) {

        this.locationArray = locationArray;

        for (int i = 0; i < locationArray.length(); i++)
            try {
                places.add(locationArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        adapter.notifyDataSetChanged();
        setListViewHeightBasedOnChildren(listView);
    }

    /**
     * set the listener for GPS button clicked
     */

    public void setOnGPSClickListener(OnGpsClickListener listener) {
        gpsListener = listener;
    }

    /**
     * This listener receives both search-button matches and the coordinates from the dialog.
     */
    public void setOnSearchClickListener(OnLocationSelectedListener listener) {
        searchListener = listener;
    }

    public interface OnLocationSelectedListener {
        void onLocationSelected(String zh_tw, String en, String lat, String lon);
    }

    public interface OnGpsClickListener {
        void onGpsClick();
    }

    /**
     * Binds places to rows through a holder kept in each row's tag, so recycled rows skip
     * findViewById.
     */
    private class PlaceAdapter extends BaseAdapter {

        private Context context;

        public PlaceAdapter(Context context) {
            super();
            this.context = context;

        }

        public int getCount() {

            return places.size();

        }

        /**
         * An out-of-range index is logged and gives null instead of throwing.
         */
        public Object getItem(int index) {
            try {
                return places.get(index);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public long getItemId(int index) {

            return index;
        }

        public View getView(int index, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The row is inflated with no parent, so the layout attributes on the root of
                // item_location are not applied.
                convertView = inflater
                        .inflate(R.layout.item_location, null);

                holder.cityText = (TextView) convertView
                        .findViewById(R.id.txt_city);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // The language is checked for each row, so rows bound after a language change show
                // the other name field.
                if (LocaleHelper.getLanguage(context).equals("zh_TW"))
                    holder.cityText.setText(places.get(index).getString("name_zh_TW"));
                
                else
                    holder.cityText.setText(places.get(index).getString("name_en"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;

        }

        class ViewHolder {

            TextView cityText;

        }
    }
}
