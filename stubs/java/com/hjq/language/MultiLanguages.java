// Stand-in for MultiLanguages (com.hjq.language, not served): keeps the app language in SharedPreferences (none
// saved = follow the system), applies it to the contexts' configuration and tells the listener of changes.
package com.hjq.language;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class MultiLanguages {
    private static final String PREFS_NAME = "language_setting";
    private static final String KEY_LANGUAGE = "app_language";
    private static OnLanguageListener sListener;
    private static Locale sSystemLocale;

    public static void init(final Application application) {
        sSystemLocale = getSystemLanguage(application);
        apply(application, getAppLanguage(application));
        application.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                Locale oldLocale = sSystemLocale;
                sSystemLocale = getSystemLanguage(application);
                if (!isSystemLanguage(application)) { // the system change has replaced the app language
                    apply(application, getAppLanguage(application));
                }
                if (!sSystemLocale.equals(oldLocale) && sListener != null) {
                    sListener.onSystemLocaleChange(oldLocale, sSystemLocale);
                }
            }

            @Override
            public void onLowMemory() { }
        });
    }

    /** The context to attach in attachBaseContext: base with the app language in its configuration. */
    public static Context attach(Context context) {
        if (isSystemLanguage(context)) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(getAppLanguage(context));
        return context.createConfigurationContext(config);
    }

    /** Saves and applies the app language; true when it differs from the one before. */
    public static boolean setAppLanguage(Context context, Locale locale) {
        Locale oldLocale = getAppLanguage(context);
        prefs(context).edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply();
        return change(context, oldLocale, locale);
    }

    /** Drops the saved app language so the app follows the system; true when the language changes. */
    public static boolean clearAppLanguage(Context context) {
        Locale oldLocale = getAppLanguage(context);
        prefs(context).edit().remove(KEY_LANGUAGE).apply();
        return change(context, oldLocale, getSystemLanguage(context));
    }

    public static Locale getAppLanguage(Context context) {
        String tag = prefs(context).getString(KEY_LANGUAGE, null);
        return tag == null ? getSystemLanguage(context) : Locale.forLanguageTag(tag);
    }

    public static Locale getSystemLanguage(Context context) {
        return Resources.getSystem().getConfiguration().locale;
    }

    public static boolean isSystemLanguage(Context context) {
        return !prefs(context).contains(KEY_LANGUAGE);
    }

    public static void setOnLanguageListener(OnLanguageListener listener) {
        sListener = listener;
    }

    private static boolean change(Context context, Locale oldLocale, Locale newLocale) {
        apply(context, newLocale);
        if (context.getApplicationContext() != null) {
            apply(context.getApplicationContext(), newLocale);
        }
        if (oldLocale.equals(newLocale)) {
            return false;
        }
        if (sListener != null) {
            sListener.onAppLocaleChange(oldLocale, newLocale);
        }
        return true;
    }

    private static void apply(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
