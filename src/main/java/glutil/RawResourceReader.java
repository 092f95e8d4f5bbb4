package glutil;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RawResourceReader {

	/**
	 * The raw resource's text, lines joined by "\n"; null if it cannot be read.
	 */
	public static String readText(Context context, int resId) {
		StringBuilder text = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(context.getResources().openRawResource(resId), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, the last included, ends with '\n'.
				text.append(line).append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}
}
