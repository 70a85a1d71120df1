// Stand-in for MultiLanguages' OnLanguageListener (com.hjq.language, not served): told when the app or system language changes.
package com.hjq.language;

import java.util.Locale;

public interface OnLanguageListener {
    void onAppLocaleChange(Locale oldLocale, Locale newLocale);

    void onSystemLocaleChange(Locale oldLocale, Locale newLocale);
}
