// Stand-in for the ThinkingData SDK (not served here): keeps the distinct id, the login account id and the first
// events of the device in preferences, records every tracked event as its JSON and prints it.
package cn.thinkingdata.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class ThinkingAnalyticsSDK {
    public enum AutoTrackEventType {
        APP_START, APP_INSTALL, APP_END, APP_CRASH
    }

    public static final List<String> records = new ArrayList<>();

    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();

    private final TDConfig config;
    private final SharedPreferences prefs;
    private final Map<String, Long> eventTimers = new HashMap<>();

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
        this.prefs = config.context.getSharedPreferences("ThinkingAnalyticsSDK_" + config.appId, Context.MODE_PRIVATE);
        if (!prefs.contains("distinct_id")) {
            prefs.edit().putString("distinct_id", UUID.randomUUID().toString()).apply();
        }
        record("init " + config.appId + " " + config.serverUrl + " " + config.mode + " " + config.defaultTimeZone.getID());
    }

    public static synchronized ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        ThinkingAnalyticsSDK instance = instances.get(config.appId);
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(config);
            instances.put(config.appId, instance);
        }
        return instance;
    }

    private static void record(String record) {
        records.add(record);
        System.out.println("ThinkingAnalyticsSDK " + record);
    }

    /**
     * Tracking is on unless the SDK's switch in its preferences has been turned off; events are dropped while off.
     */
    public boolean isEnabled() {
        return prefs.getBoolean("enable_flag", true);
    }

    public void identify(String distinctId) {
        prefs.edit().putString("distinct_id", distinctId).apply();
        record("identify " + distinctId);
    }

    public String getDistinctId() {
        return prefs.getString("distinct_id", null);
    }

    public void login(String accountId) {
        prefs.edit().putString("account_id", accountId).apply();
        record("login " + accountId);
    }

    public void logout() {
        prefs.edit().remove("account_id").apply();
        record("logout");
    }

    /**
     * Only APP_INSTALL and APP_START give an event here, each once and at this call. APP_END and
     * APP_CRASH are only recorded and never tracked. The ThinkingData SDK instead tracks these
     * events as the app's activities start, go to the background or crash.
     */
    public void enableAutoTrack(List<AutoTrackEventType> eventTypeList) {
        record("enableAutoTrack " + eventTypeList);
        if (eventTypeList.contains(AutoTrackEventType.APP_INSTALL)) {
            track(new TDFirstEvent("ta_app_install", null));
        }
        if (eventTypeList.contains(AutoTrackEventType.APP_START)) {
            track("ta_app_start");
        }
    }

    /**
     * This stub drops a repeat of a first event itself, by its name kept in preferences. The
     * ThinkingData SDK sends the event and leaves keeping only the first one to its server.
     */
    public void track(TDFirstEvent event) {
        Set<String> firstEvents = new HashSet<>(prefs.getStringSet("first_events", new HashSet<String>()));
        if (firstEvents.add(event.eventName)) {
            prefs.edit().putStringSet("first_events", firstEvents).apply();
            send("track", event.eventName, event.properties, new Date(), config.defaultTimeZone);
        }
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    public void track(String eventName, JSONObject properties) {
        track(eventName, properties, new Date());
    }

    public void track(String eventName, JSONObject properties, Date time) {
        track(eventName, properties, time, config.defaultTimeZone);
    }

    public void track(String eventName, JSONObject properties, Date time, TimeZone timeZone) {
        send("track", eventName, properties, time, timeZone);
    }

    public void timeEvent(String eventName) {
        eventTimers.put(eventName, SystemClock.elapsedRealtime());
    }

    public void user_set(JSONObject properties) {
        send("user_set", null, properties, new Date(), config.defaultTimeZone);
    }

    public TDPresetProperties getPresetProperties() {
        return new TDPresetProperties(config.context, config.defaultTimeZone);
    }

    /**
     * Nothing is queued or uploaded to the config's server URL, as the ThinkingData SDK does. The
     * event is only built, added to records and printed, and it is dropped at once while tracking
     * is off.
     */
    private void send(String type, String eventName, JSONObject properties, Date time, TimeZone timeZone) {
        if (!isEnabled()) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(timeZone);
        try {
            JSONObject props = new JSONObject(properties == null ? "{}" : properties.toString());
            Long start = eventName == null ? null : eventTimers.remove(eventName);
            if (start != null) {
                props.put("#duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
            }
            JSONObject event = new JSONObject();
            event.put("#type", type);
            event.put("#event_name", eventName);
            event.put("#time", format.format(time));
            event.put("#distinct_id", getDistinctId());
            event.put("#account_id", prefs.getString("account_id", null));
            event.put("properties", props);
            record(type + " " + event);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
