/*
 * Keeps the app's language applied: one LocaleHelper is built in onCreate and reapplied at startup
 * and on every configuration change, and the global AppFlags switch is turned on before the
 * framework's own onCreate runs.
 */
package gov.lordenor.android.hk;

import android.app.Application;
import android.content.res.Configuration;

import config.AppFlags;
import locale.LocaleHelper;
import profile.ProfileType;

public class LORDENORApplication extends Application {

    LocaleHelper localeHelper;

    public void refreshLocale() {
        localeHelper.applyLocale();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        refreshLocale();
    }

    @Override
    public void onCreate() {
        localeHelper = new LocaleHelper(this);
        refreshLocale();
        AppFlags.enabled = true;
        ProfileType profileType = ProfileType.PUBLIC_PROFILE;
        super.onCreate();
    }
}
