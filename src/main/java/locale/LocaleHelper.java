package locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app's language: the device's language mapped to the two the app has, English ("en") or
 * Traditional Chinese ("zh_TW").
 */
public class LocaleHelper {
	public static final String ENGLISH = "en";

	private Context context;

	public LocaleHelper(Context context) {
		this.context = context;
	}

	public String getLanguage() {
		return getLanguage(context);
	}

	public static String getLanguage(Context context) {
		// Any Chinese locale, including zh_CN, gives "zh_TW"; every other language gives English.
		return Locale.getDefault().getLanguage().equals("zh") ? "zh_TW" : ENGLISH;
	}

	/**
	 * Sets the app's language on its resources, so that values/ or values-zh-rTW/ strings show.
	 */
	public void applyLocale() {
		Locale locale = getLanguage().equals(ENGLISH) ? Locale.ENGLISH : Locale.TRADITIONAL_CHINESE;
		Resources resources = context.getResources();
		// Edits a copy, so the resources' configuration changes only through updateConfiguration
		// below.
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
