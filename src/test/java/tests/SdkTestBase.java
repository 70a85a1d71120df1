package tests;

import android.os.Looper;

import com.LandeRex.sakuraDemo.MainActivity;
import com.belsano.main.BELSANO;
import com.belsano.ui.dialog.PromptDialog;
import com.unity3d.player.UnityPlayer;

import host.HostRun;
import host.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the platform stand-in, points the SDK at it, and launches MainActivity as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /** The SDK's singletons outlive a test in Robolectric's sandbox: each test starts from none. */
    private static final String[] SINGLETONS = {"com.belsano.main.BELSANO", "com.belsano.main.BelsaNoManager",
            "com.belsano.main.BelsaNoCore", "com.belsano.main.NBAG", "com.belsano.main.PassportManager",
            "com.belsano.main.PassportLeftDialog", "com.belsano.main.GooglePayManager", "com.belsano.main.FloatBallView",
            "dialog.LoadingDialog", "com.LandeRex.sakuraDemo.SakuraUtils", "com.s.track.shushu.SThinkingAnalyticsManager"};

    protected PlatformServer server;
    protected ActivityController<MainActivity> controller;

    protected File platformConfig() {
        return new File("stubs/platform.json");
    }

    @Before
    public void startPlatform() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> cls = Class.forName(name);
            for (Field f : cls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == cls) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        UnityPlayer.sentMessages.clear();
        server = PlatformServer.start(platformConfig());
        HostRun.pointSdkAt(server.url());
    }

    @After
    public void stopPlatform() {
        server.stop();
    }

    /** Restarts the platform stand-in with stubs/platform.json changed by the given settings. */
    protected void platformWith(String key, Object value) throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(platformConfig().toPath()), StandardCharsets.UTF_8));
        File file = File.createTempFile("platform", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), config.put(key, value).toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = PlatformServer.start(file);
        HostRun.pointSdkAt(server.url());
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** A later run: the agreement is stored, MainActivity starts the SDK until it is initialised. */
    protected MainActivity launchInitialized() throws InterruptedException {
        BELSANO.getInstance().markAgreementAsAccepted(RuntimeEnvironment.getApplication());
        MainActivity activity = launch();
        await(activity::IsSDKInit);
        return activity;
    }

    /** The game's SDKLogin, then the player picks the guest login and confirms it. */
    protected MainActivity loginAsGuest() throws InterruptedException {
        MainActivity activity = launchInitialized();
        activity.SDKLogin();
        tap("Play as guest");
        await(() -> HostRun.topDialog() instanceof PromptDialog);
        tap("btn_determine");
        await(activity::IsSDKLogin);
        return activity;
    }

    /** The player's tap on the top window's view of that id name or text. */
    protected void tap(String name) throws InterruptedException {
        await(() -> {
            try {
                return HostRun.find(HostRun.topRoot(controller.get()), name) != null;
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
        HostRun.tap(HostRun.topRoot(controller.get()), name);
    }

    /** Runs the main looper and its clock until done holds, while the stand-in server answers. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("condition not reached", done.getAsBoolean());
    }

    /** The payload of the last UnitySendMessage to GameStart with that method, or null. */
    protected static String lastMessage(String method) {
        synchronized (UnityPlayer.sentMessages) {
            for (int i = UnityPlayer.sentMessages.size() - 1; i >= 0; i--) {
                String[] m = UnityPlayer.sentMessages.get(i);
                if (m[0].equals("GameStart") && m[1].equals(method)) return m[2];
            }
        }
        return null;
    }
}
