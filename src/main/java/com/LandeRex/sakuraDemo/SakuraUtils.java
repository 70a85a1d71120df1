/*
 * Lazily created singleton with helpers that read app assets, parse the SDK params JSON once and
 * fetch the device's Android ID through a SharedPreferences cache. getSDKParams builds on
 * openAssetsTextFile, which builds on openAssetsFile. Both cached values live in instance fields
 * and so last for the process.
 */
package com.LandeRex.sakuraDemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class SakuraUtils {


    private static volatile SakuraUtils instance = null;

    private SakuraUtils() {
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance. The second check inside the lock stops two threads from each creating one.
     */
    public static SakuraUtils getInstance() {
        if (instance == null) {
            synchronized (SakuraUtils.class) {
                if (instance == null) {
                    instance = new SakuraUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null if the asset can't be opened. Otherwise lines are joined with no separator, so
     * "{\n\"a\":1\n}" becomes "{\"a\":1}", and a read error returns what was read so far.
     */
    public java.lang.String openAssetsTextFile(Context context, java.lang.String filename) {
        InputStream is = openAssetsFile(context, filename);
        if (is == null) {
            return null;
        }

        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        java.lang.String line;
        java.lang.String result = "";

        try (br) {
            while ((line = br.readLine()) != null) {
                result += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public InputStream openAssetsFile(Context context, java.lang.String filename) {
        try {
            return context.getAssets().open(filename);
        } catch (IOException e) {
            return null;
        }
    }

    private JSONObject jsonSDKParams = null;

    public JSONObject getSDKParams(Context context) {
        // Only a successful parse is cached. A missing, empty or malformed file leaves the field
        // null, so the asset is read again on the next call.
        if (jsonSDKParams == null) {
            java.lang.String sdkParams = openAssetsTextFile(context, "SResources/sdkParams.json");
            if (sdkParams != null && sdkParams.length() > 0) {
                try {
                    jsonSDKParams = new JSONObject(sdkParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonSDKParams;
    }

    private java.lang.String androidId = "";

    public java.lang.String getAndroidId(Context context) {
        // An empty string marks "not yet known". Lookup goes memory, then preferences, then the
        // system setting, and a non-null system value is saved for later runs.
        if (!"".equals(this.androidId)) {
            return this.androidId;
        }
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("s_sdk_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            this.androidId = sharedPreferences.getString("android_id", "");
            if (!"".equals(this.androidId)) {
                return this.androidId;
            }
            this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (this.androidId != null) {
                editor.putString("android_id", this.androidId);
                editor.apply();
                return this.androidId;
            }
            this.androidId = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
