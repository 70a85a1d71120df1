/*
 * Robolectric tests of the analytics and crash-reporting wiring. The ThinkingAnalytics, AppsFlyer,
 * Firebase and Bugly classes used here expose static record lists of the calls they receive. The
 * tests compare those lists, or the requests the test server received. Because the lists are
 * shared statics, each test clears the one it checks after launching and before acting.
 */
package tests;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.LandeRex.sakuraDemo.MainActivity;
import com.LandeRex.sakuraDemo.SakuraApp;
import com.appsflyer.AppsFlyerLib;
import com.belsano.main.BELSANO;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.s.track.shushu.SThinkingAnalyticsManager;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import app.auth.AnalyticsEvent;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AnalyticsTest extends SdkTestBase {
    /**
     * Alias for the ThinkingAnalytics record list; track entries are the word "track " followed by
     * JSON, and init entries start with "init".
     */
    private static final List<String> TA = ThinkingAnalyticsSDK.records;

    @Test
    public void gameEventIsTrackedWithDistinctIdAndPresetProperties() throws Exception {
        MainActivity activity = launchInitialized();
        TA.clear();
        activity.ClientEventLog_ThinkingData("level_up", "{\"level\":5}");
        activity.ClientEventLog_ThinkingData("level_up", "{level");   // not JSON: logged, not tracked
        // Only the well-formed call is recorded; the list itself serves as the failure message, so
        // an extra or missing entry shows in the report.
        assertEquals(TA.toString(), 1, TA.size());
        // Cutting the "track " prefix leaves the event JSON, which parses as an object.
        JSONObject event = new JSONObject(TA.get(0).substring("track ".length()));
        assertEquals("level_up", event.getString("#event_name"));
        assertEquals(5, event.getJSONObject("properties").getInt("level"));
        assertFalse(activity.GetDistinctId().isEmpty());
        assertEquals(activity.GetDistinctId(), event.getString("#distinct_id"));
        assertEquals("1.0.0", activity.GetPresetProperty("#app_version"));
        assertEquals("Android", new JSONObject(activity.GetPresetProperties()).getString("#lib"));
    }

    @Test
    public void adRecordReachesTheIaaEvent() throws Exception {
        launchInitialized();
        BELSANO.getInstance().adRecord(AnalyticsEvent.COMPLETE_PLAY, "rid-1", "0.42");
        // The ad record reaches the server asynchronously, so the test waits until a request to
        // /belsano/iaa carries the event type, the rid and the ecpm value as parameters.
        await(() -> server.received().stream().anyMatch(r -> r.startsWith("/belsano/iaa")
                && r.contains("event_type=complete_play") && r.contains("rid=rid-1") && r.contains("ecpm=0.42")));
    }

    @Test
    public void nothingIsTrackedBeforeInitOrWithEmptyAppId() {
        MainActivity activity = launch();   // first run: the agreement is open, analytics not started
        TA.clear();
        activity.ClientEventLog_ThinkingData("level_up", "{\"level\":5}");
        assertEquals("", activity.GetDistinctId());
        // Init with an empty app id must also leave tracking off, so neither call adds a record.
        SThinkingAnalyticsManager.getInstance().init(activity, "", "http://127.0.0.1");
        activity.ClientEventLog_ThinkingData("level_up", "{\"level\":5}");
        assertTrue(TA.toString(), TA.isEmpty());
    }

    @Test
    public void unreadableSdkParamsLeaveAnalyticsOffWithoutACrash() throws Exception {
        // The agreement is marked accepted so that onCreate gets as far as reading the SDK
        // parameters.
        BELSANO.getInstance().markAgreementAsAccepted(RuntimeEnvironment.getApplication());
        SakuraApp app = new SakuraApp() {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();   // no SResources/sdkParams.json
            }
        };
        // attachBaseContext is protected, so it is called by reflection to give the app its base
        // context before onCreate, as the framework would.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication());
        TA.clear();
        app.onCreate();
        // Reaching this line shows onCreate did not throw, and the absence of any init record
        // shows analytics stayed off.
        assertTrue(TA.toString(), TA.stream().noneMatch(r -> r.startsWith("init")));
    }

    @Test
    public void gameEventReachesAppsFlyerAndFirebase() throws Exception {
        MainActivity activity = launchInitialized();
        AppsFlyerLib.records.clear();
        FirebaseAnalytics.records.clear();
        activity.ClientEventLog_AppsFlyer("tutorial_done", "{\"step\":3}");
        // AppsFlyer receives the JSON as a map, while Firebase is called with a null parameter
        // set.
        assertEquals("[logEvent tutorial_done {step=3}]", AppsFlyerLib.records.toString());
        assertEquals("[logEvent tutorial_done null]", FirebaseAnalytics.records.toString());
    }

    @Test
    public void sdkReportsAppsFlyerStartRegistrationAndLoginWithItsDevKey() throws Exception {
        AppsFlyerLib.records.clear();
        loginAsGuest();
        List<String> af = AppsFlyerLib.records;
        // Guest login starts AppsFlyer with the configured dev key, then logs registration and
        // login; the start record carries more text after the key, so only its prefix is checked.
        assertTrue(af.toString(), af.contains("init localAfDevKey") && af.stream().anyMatch(r -> r.startsWith("start localAfDevKey "))
                && af.contains("logEvent af_complete_registration null") && af.contains("logEvent af_login null"));
    }

    @Test
    public void noSdkAppsFlyerEventsWithoutDevKey() throws Exception {
        setStatic("com.belsano.main.ConstSDK", "AF_DEV_KEY", "");   // as NB_SDK_AF_DEV_KEY left out
        setStatic("com.belsano.main.StatisticsManager", "appsFlyerReady", false);
        AppsFlyerLib.records.clear();
        loginAsGuest();
        assertTrue(AppsFlyerLib.records.toString(), AppsFlyerLib.records.stream()
                .noneMatch(r -> r.startsWith("init") || r.startsWith("start") || r.startsWith("logEvent")));
    }

    @Test
    public void buglyStartsOnceAndReportsOnlyAfterPostLuaInit() {
        MainActivity activity = launch();
        CrashReport.records.clear();
        activity.PostException("Lua", "boom", "at main.lua:1");
        // Before PostLuaInit nothing is reported. The first init starts Bugly with b1 in debug
        // mode and the second init is ignored, so only the exception posted after init is
        // recorded.
        activity.PostLuaInit("{\"bugly\":{\"buglyAppId\":\"b1\",\"isDebug\":true}}");
        activity.PostLuaInit("{\"bugly\":{\"buglyAppId\":\"b2\"}}");
        activity.PostException("Lua", "boom", "at main.lua:1");
        assertEquals("[initCrashReport b1 true, postException 4 Lua boom at main.lua:1 null]", CrashReport.records.toString());
    }

    /**
     * Writes a possibly private static field through reflection; null works as the target because
     * the field is static.
     */
    private static void setStatic(String cls, String name, Object value) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
