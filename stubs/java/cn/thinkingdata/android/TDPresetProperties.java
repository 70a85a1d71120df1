// Stand-in for the ThinkingData SDK's TDPresetProperties (not served here): the device properties each event carries.
package cn.thinkingdata.android;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

public class TDPresetProperties {
    private final Context context;
    private final TimeZone timeZone;

    TDPresetProperties(Context context, TimeZone timeZone) {
        this.context = context;
        this.timeZone = timeZone;
    }

    public JSONObject toEventPresetProperties() {
        // This stub fills only these nine keys, whereas the ThinkingData SDK's preset properties
        // also carry others, such as #device_id and #network_type.
        JSONObject properties = new JSONObject();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        try {
            properties.put("#bundle_id", context.getPackageName());
            properties.put("#os", "Android");
            properties.put("#os_version", Build.VERSION.RELEASE);
            properties.put("#manufacturer", Build.MANUFACTURER);
            properties.put("#device_model", Build.MODEL);
            properties.put("#screen_width", metrics.widthPixels);
            properties.put("#screen_height", metrics.heightPixels);
            properties.put("#system_language", Locale.getDefault().getLanguage());
            properties.put("#zone_offset", timeZone.getOffset(System.currentTimeMillis()) / 3600000.0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }
}
