/*
 * Each test launches MainActivity through the shared base, then checks a device call by reading
 * Robolectric shadows: logs, settings, window flags, alarms, started intents and permission
 * requests. Native memory figures come from the ShadowMemory shadow, and resume refreshes are
 * counted from the SakuraSDK log.
 */
package tests;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.*;
import android.provider.Settings;
import android.view.WindowManager;

import com.LandeRex.sakuraDemo.MainActivity;
import com.huawei.android.util.HwNotchSizeUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's device calls, the Lua broadcast and the refresh on resume. */
public class DeviceCallsTest extends SdkTestBase {

    /** Debug.getMemoryInfo is native: filled here, in KiB. */
    @Implements(Debug.class)
    public static class ShadowMemory {
        /**
         * Only these three fields are filled and the rest stay zero, so any total equals a sum of
         * these.
         */
        @Implementation
        protected static void getMemoryInfo(Debug.MemoryInfo info) {
            info.dalvikPss = 150000;
            info.nativePss = 50000;
            info.nativePrivateDirty = 3000;
        }
    }

    /**
     * True when any log entry under the tag matches the message exactly.
     */
    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void fringeHeightFromCutoutOrNotchManager() {
        ShadowBuild.setManufacturer("HUAWEI");
        HwNotchSizeUtil.notchSize = new int[]{1080, 80};
        MainActivity activity = launch();
        assertEquals("0.0", activity.GetFringeHeight()); // API 35: no display cutout here
        // The notch manager's value is still computed and logged at launch, even though the API 35
        // path reports no fringe.
        assertTrue(logged("SakuraSDK", "80.0"));
        // Forcing SDK_INT to 27 sends GetFringeHeight down the older path, which returns the
        // Huawei notch height of 80.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        assertEquals("80.0", activity.GetFringeHeight());
    }

    @Test
    public void brightnessAndScreenshotsOfTheWindow() {
        MainActivity activity = launch();
        activity.SetAppBrightness(0.5f);
        assertEquals(0.5f, activity.GetAppBrightness(), 0);
        // The system setting uses the 0-255 scale: 0.5 × 255 = 127.5, stored as 127.
        assertEquals(127, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        activity.DisableShot();
        // DisableShot sets FLAG_SECURE on the window, and EnableShot clears that bit again.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        activity.EnableShot();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void brightnessMinusOneIsAuto() {
        MainActivity activity = launch();
        activity.SetAppBrightness(0.8f);
        // -1 switches the system brightness mode to automatic and is reported back as -1.
        activity.SetAppBrightness(-1);
        assertEquals(-1f, activity.GetAppBrightness(), 0);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
    }

    @Test
    @Config(shadows = ShadowMemory.class)
    public void diskAndMemoryFigures() {
        MainActivity activity = launch();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 3000, 2560); // blocks of 4 KiB
        // Free space is reported in MiB from the available blocks: 2560 × 4 KiB = 10240 KiB = 10
        // MiB, whereas the 3000 free blocks would give about 11.7 MiB.
        assertEquals(10, activity.GetFreeDiskSpace());
        // Total PSS is dalvikPss plus nativePss from the shadow, 150000 + 50000 = 200000 KiB,
        // returned in bytes.
        assertEquals(200000L * 1024, activity.getTotalPss());
        assertEquals(3000L * 1024, activity.getTotalPrivateDirty());
    }

    @Test
    public void restartSchedulesTheLauncherThenKills() {
        MainActivity activity = launch();
        long before = System.currentTimeMillis();
        // DoRestart(500) sets an RTC alarm at least 500 ms ahead whose pending intent launches
        // MainActivity, then finishes the activity and kills the process.
        activity.DoRestart(500);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 500);
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void browserAndSystemSettingsIntents() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        activity.OpenBrowser("");
        // An empty URL starts no activity at all.
        assertNull(shadow.getNextStartedActivity());
        activity.OpenBrowser("https://example.com/");
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());
        activity.GoToSystemSetting(Settings.ACTION_APPLICATION_SETTINGS);
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void permissionsCheckedAndOnlyDeniedOnesRequested() {
        MainActivity activity = launch();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertFalse(activity.CheckPermission());
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Asking for a permission that is already granted sends no request.
        activity.RequestPermission(Manifest.permission.READ_PHONE_STATE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.RequestPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // The argument-free request asks, with request code 1, for these two permissions, which
        // are still denied here.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage alone is enough for CheckPermission to pass.
        assertTrue(activity.CheckPermission());
    }

    @Test
    public void fileUriThroughTheDeclaredProvider() throws Exception {
        MainActivity activity = launch();
        File shot = new File(activity.getFilesDir(), "shot.png");
        // A missing file gives no URI; once the file exists, the URI uses the provider authority
        // and its files path.
        assertNull(MainActivity.getUriFromFile(activity, shot));
        assertTrue(shot.createNewFile());
        assertEquals("content://com.demo.sharetaptap.fileprovider/files/shot.png",
                MainActivity.getUriFromFile(activity, shot).toString());
    }

    @Test
    public void channelVersionAndFlags() {
        MainActivity activity = launch();
        assertEquals("gp_1", activity.GetChannel());
        assertEquals("changmeng", activity.GetSDKVersion());
        // A plain launch leaves every flag false, and the device is not taken for HarmonyOS.
        assertFalse(activity.IsSDKInit() || activity.IsSDKLogin() || activity.IsWhiteList() || MainActivity.isHarmonyOs());
        activity.SDKRoleRename("Kaede");
        assertTrue(logged("SakuraSDK", "SDKRoleRename, new name : Kaede"));
    }

    @Test
    public void platformId998MarksTheWhiteList() throws Exception {
        // platformWith from the base puts channel 998 into the platform data before launch.
        platformWith("channel", "998");
        assertTrue(launchInitialized().IsWhiteList());
    }

    /**
     * Sends each intent as the sakura.doLua broadcast to this package, then drains the main looper
     * so the receiver has run before the asserts.
     */
    private void lua(Intent... intents) {
        for (Intent intent : intents) controller.get().sendBroadcast(intent.setAction("sakura.doLua").setPackage("com.LandeRex.sakuraDemo"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void luaBroadcastReachesDoString() {
        launch();
        lua(new Intent().putExtra("luaCode", "print(1)"));
        assertEquals("print(1)", lastMessage("DoString"));
    }

    @Test
    public void luaBroadcastWithoutCodeDoesNothing() {
        launch();
        // Neither an empty luaCode extra nor a missing one reaches DoString.
        lua(new Intent().putExtra("luaCode", ""), new Intent());
        assertNull(lastMessage("DoString"));
    }

    /**
     * Counts the SakuraSDK log entries that end in the refresh marker.
     */
    private int refreshes() {
        return (int) ShadowLog.getLogsForTag("SakuraSDK").stream().filter(l -> l.msg.endsWith("Do ForceRefreshResume")).count();
    }

    /**
     * Pauses, then lets 300 ms pass on both the looper clock and real time before resuming.
     */
    private void slowResume() throws InterruptedException {
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(300);
        controller.resume();
    }

    @Test
    public void quickResumeArmsTheRefreshOfTheNextResume() throws Exception {
        launch();
        // A quick pause and resume arms the refresh without running it.
        controller.pause().resume();
        assertEquals(0, refreshes());
        slowResume();
        assertEquals(1, refreshes());
    }

    @Test
    public void refreshOnlyAfterAQuickResumeAndOnce() throws Exception {
        launch();
        slowResume();
        assertEquals(0, refreshes()); // not armed
        controller.pause().resume();
        slowResume();
        slowResume();
        assertEquals(1, refreshes()); // cleared by the refresh
    }

    @Test
    public void lifecycleReachesTheSdk() {
        launch();
        // Drives the full lifecycle so that each callback is logged under NB with the 生命周期 prefix.
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        for (String step : new String[]{"onStart", "onResume", "onPause", "onStop", "onRestart", "onDestroy"}) {
            assertTrue(step, logged("NB", "生命周期：" + step));
        }
    }
}
