/*
 * Thin static wrappers that read and write typed values in one private SharedPreferences file.
 * Every writer calls apply(), which updates the in-memory values at once and saves to disk in the
 * background without reporting failure.
 */
package app.image;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * SDK 本地缓存（单一 SharedPreferences 文件）
 */
public class SharedPrefsUtil {
    /**
     * Changing this name makes previously saved values unreachable, since every method reads and
     * writes only this file.
     */
    private static final String FILE_NAME = "nbsdk_shared_prefs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString2(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static int getInt2(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    // 返回副本：调用方会修改后再写回，直接改 SharedPreferences 返回的实例不会被保存
    public static Set<String> getStringSet2(Context context, String key, Set<String> defValue) {
        // For a missing key, the given default is copied.
        return new HashSet<>(getPrefs(context).getStringSet(key, defValue));
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        getPrefs(context).edit().putStringSet(key, values).apply();
    }

    public static boolean getBoolean2(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean2(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }
}
