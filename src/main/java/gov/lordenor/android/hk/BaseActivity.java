/*
 * Base activity holding shared setup for subclasses: onCreate builds a LocaleHelper and marks the
 * window secure, each lifecycle callback passes its name to log, and helpers read raw resources as
 * UTF-8 text and parse them into JSON arrays or objects, returning null instead of throwing when
 * the text does not parse.
 */
package gov.lordenor.android.hk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import locale.LocaleHelper;

public class BaseActivity extends FragmentActivity {
	public LocaleHelper localeHelper;
	protected boolean DEBUG = true;
	protected String TAG;
	protected BaseActivity _self;
	protected Intent i = new Intent();
	protected Intent intent = new Intent();

	public Handler mHandler = new Handler();
	public Runnable mHandlerRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate");
		_self = this;
		localeHelper = new LocaleHelper(_self);
		TAG = getClass().getSimpleName();
		// FLAG_SECURE blocks screenshots and the showing of this window on non-secure displays,
		// for every subclass.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		log("onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		log("onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		log("onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		log("onStop");
	}

	@Override
	public void finish() {
		super.finish();
		log("finish");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		log("onDestroy");
	}

	public boolean isEnglish() {
		// Relies on localeHelper, which onCreate creates, so calling this before onCreate throws a
		// NullPointerException.
		return localeHelper.getLanguage().equals(LocaleHelper.ENGLISH);
	}

	public void log(String msg) {
	}

	protected void setText(TextView tv, String s) {
		// The literal "NIL" in any letter case is shown as empty text; s must not be null, since
		// equalsIgnoreCase is called on it.
		if (s.equalsIgnoreCase("NIL")) {
			tv.setText("");
		} else {
			tv.setText(s);
		}
	}

	/**
	 * Reads the whole raw resource in 1024-char chunks; a read error is printed and whatever was
	 * read so far is still parsed, while a JSON error yields null.
	 */
	protected JSONArray getJSONArray(int id) {
		InputStream inputStream = getResources().openRawResource(id);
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

		String jsonString = writer.toString();
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	protected JSONObject getJSONObject(int id) {
		@SuppressWarnings("resource")
		InputStream is = getResources().openRawResource(id);
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		Reader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		// each pass tries to parse what was collected so far before appending the next chunk
		while (true) {
			int n;
			try {
				// A read of -1 marks the end of the stream, and that pass still tries once more to
				// parse the full collected text before giving up.
				n = reader.read(buffer);
				if (n == -1) {
					is.close();
				}
			} catch (IOException e) {
				continue;
			}
			try {
				// On the first pass the writer is empty, so parsing fails and the first chunk is
				// appended; the object is returned as soon as the collected text parses.
				return new JSONObject(writer.toString());
			} catch (JSONException e) {
				try {
					if (n == -1) {
						return null;
					}
					writer.write(buffer, 0, n);
				} catch (IOException e1) {
					e1.printStackTrace();
					// Null when the stream ends before the text parses, or when appending to the
					// writer fails.
					return null;
				}
			}
		}
	}
}
