/*
 * Wraps one SharedPreferences file, opened in private mode under the given name; each read passes
 * straight through with the caller's default.
 */
package com.belsano.main.Storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 帐号数据存储：一个以 fileName 命名的 SharedPreferences 文件
 */
public class PositionStore {
    private final SharedPreferences prefs;

    public PositionStore(Context context, String fileName) {
        this.prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Changes on this editor are saved only when the caller calls commit or apply.
     */
    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }
}
