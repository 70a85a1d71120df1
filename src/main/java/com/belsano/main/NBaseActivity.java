/*
 * Activity base that wraps its base context with MultiLanguages, so subclasses use the language it
 * selects.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;

import com.hjq.language.MultiLanguages;

public class NBaseActivity extends Activity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(MultiLanguages.attach(base));
    }
}
