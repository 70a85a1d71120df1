/*
 * Covers SDK start-up: the first-run agreement dialog, the /game/check request with its retries,
 * and the 100 or 101 results MainActivity logs. It also covers the optional and forced update
 * dialogs, notices and the agreement page's error handling. Tests swap the platform server's
 * configuration through platform, or aim the SDK at their own HttpServer, then poll the top
 * dialog's views through text and the server's request log through count.
 */
package tests;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.LandeRex.sakuraDemo.MainActivity;
import com.belsano.main.AgreementDialog;
import com.belsano.manifest.R;
import com.sun.net.httpserver.HttpServer;

import host.HostRun;
import host.PlatformServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends SdkTestBase {

    @Test
    public void firstRunAgreementLeadsToSdkInit() throws Exception {
        MainActivity activity = launch();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof AgreementDialog && agreement.isShowing());
        assertFalse(activity.IsSDKInit());

        agreement.findViewById(R.id.btn_determine).performClick();   // not ticked: only a toast
        assertEquals("Please agree to the terms first", ShadowToast.getTextOfLatestToast());
        assertTrue(agreement.isShowing());
        ((CheckBox) agreement.findViewById(R.id.checkbox_agree_service)).setChecked(true);
        agreement.findViewById(R.id.btn_determine).performClick();

        await(activity::IsSDKInit);
        // Exactly one check for the whole start-up.
        assertEquals(1, count("/game/check"));
        // Result 100 with parameters starting with pfid means initialisation succeeded.
        assertTrue(sdkResults().contains("result = 100params={\"pfid\""));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertNull(HostRun.topDialog());   // splash and loading closed
        await(() -> count("/belsano/game-online") > 0);   // heartbeat
    }

    @Test
    public void laterRunSkipsAgreementAndRepeatedInitAnswersAtOnce() throws Exception {
        MainActivity activity = launchInitialized();
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AgreementDialog));
        activity.SDKInit("");
        // Two occurrences split the text into three pieces; each log ends in a newline, so the
        // last piece is not empty and is not dropped.
        assertEquals(2, sdkResults().split("result = 100").length - 1);
        // The repeated init answers again without a new check.
        assertEquals(1, count("/game/check"));
    }

    @Test
    public void missingGameKeyAnswers101() throws Exception {
        setConst("GAME_KEY", "");   // as in a build whose manifest lacks NB_GAME_KEY (the next app start loads it again)
        MainActivity activity = launchAgreed();
        assertTrue(sdkResults().contains("result = 101params={\"reason\":\"NB_GAME_ID or NB_GAME_KEY is missing"));
        // The missing key is caught before any request is made.
        assertEquals(0, count("/game/check"));
        assertFalse(activity.IsSDKInit());
    }

    @Test
    public void failingGameCheckRetriesThenAnswers101() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/game/check", ex -> {
            checks.incrementAndGet();
            // HTTP 200 whose body carries code 503, so the failure comes from the platform's own
            // code, and its msg becomes the reason.
            byte[] out = "{\"code\":503,\"msg\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        down.start();
        HostRun.pointSdkAt("http://127.0.0.1:" + down.getAddress().getPort());
        try {
            MainActivity activity = launchAgreed();
            await(() -> sdkResults().contains("result = 101params={\"reason\":\"busy\"}") && HostRun.topDialog() == null);
            assertEquals(3, checks.get());   // ConstNB.GAME_CHECK_MAX_FAILED_NUM
            activity.SDKInit("");   // the game tries again: again with its retries, and its splash closes
            // Three more checks make 6, and two "result = 101" give a split length of 3.
            await(() -> checks.get() == 6 && sdkResults().split("result = 101").length == 3 && HostRun.topDialog() == null);
            assertFalse(activity.IsSDKInit());
        } finally {
            // Stops this server even when an assert fails; the base class's server keeps running.
            down.stop(0);
        }
    }

    @Test
    public void optionalUpdateCanBeSkippedToNoticeThenInit() throws Exception {
        // {host} becomes the server's own address, as the browsed url shows. The intro is written
        // so the JSON holds a backslash and an n, which the dialog shows as a line break.
        platform("\"version_info\":{\"version\":\"1.10.0\",\"min_ver\":\"1.2\",\"intro\":\"New\",\"url\":\"{host}/store\"},"
                + "\"notice\":{\"type\":1,\"title\":\"Notice\",\"intro\":\"a\\\\nb\",\"url\":\"{host}/news\"}");
        // The versions must compare as numbers: as strings "1.10.0" sorts before "1.9.0". 1.9.0 is
        // at least min_ver 1.2, so the update is optional.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9.0";
        MainActivity activity = launchAgreed();
        await(() -> "Later".equals(text(R.id.btn_cancel)));   // 1.10.0 is newer than 1.9.0
        tap("btn_cancel");
        await(() -> "Notice".equals(text(R.id.tv_title)));
        assertEquals("a\nb", text(R.id.tv_prompt_content));
        assertEquals("OK", text(R.id.btn_cancel));
        tap("btn_determine");   // Open
        assertEquals(server.url() + "/news", browsed(activity));
        await(activity::IsSDKInit);
    }

    @Test
    public void noticeType2ShowsTheAddressAndLeadsOn() throws Exception {
        // Type 2 shows the address in place of the intro.
        platform("\"notice\":{\"type\":2,\"title\":\"Notice\",\"intro\":\"unused\",\"url\":\"{host}/news\"}");
        MainActivity activity = launchAgreed();
        await(() -> ("Please see the web page: " + server.url() + "/news").equals(text(R.id.tv_prompt_content)));
        assertEquals("Ignore", text(R.id.btn_cancel));
        tap("btn_cancel");
        await(activity::IsSDKInit);
    }

    @Test
    public void forcedUpdateDownloadsApkAndOffersRetry() throws Exception {
        // min_ver equal to the version makes the update forced.
        platform("\"version_info\":{\"version\":\"2.0\",\"min_ver\":\"2.0\",\"intro\":\"Must\",\"up_method\":1,\"url\":\"{host}/apk/sakura.apk\"}");
        MainActivity activity = launchAgreed();
        await(() -> "Update now".equals(text(R.id.btn_determine)));
        assertEquals(View.GONE, HostRun.topDialog().findViewById(R.id.btn_cancel).getVisibility());   // no skip
        tap("btn_determine");
        await(() -> "Download failed".equals(text(R.id.tv_title)));
        assertTrue(text(R.id.tv_prompt_content).contains("Server error"));
        tap("btn_determine");   // Retry
        // The retry fetches the apk a second time.
        await(() -> count("/apk/sakura.apk") == 2);
        assertFalse(activity.IsSDKInit());
    }

    @Test
    public void aMissingPictureKeepsTheLoadedAgreementAndAMissingPageOffersAReload() throws Exception {
        launch();
        Dialog agreement = ShadowDialog.getLatestDialog();
        WebView page = agreement.findViewById(R.id.nb_web_service_agreement);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A resource error (not main frame) followed by the page finishing leaves the page shown.
        client.onReceivedHttpError(page, request(false), new WebResourceResponse("image/png", "UTF-8", 404, "Not Found", null, null));
        client.onPageFinished(page, page.getUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        // A main-frame error hides the page and offers a reload.
        client.onReceivedHttpError(page, request(true), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertEquals(View.VISIBLE, agreement.findViewById(R.id.tv_reload_service_agreement).getVisibility());
        assertEquals(View.GONE, page.getVisibility());
    }

    /** A request of the page itself (main frame) or of one of its resources. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Only isForMainFrame has an answer; every other method returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    private MainActivity launchAgreed() {
        // Unlike launchInitialized, this does not wait for init, so a test can watch init fail or
        // stall.
        com.belsano.main.BELSANO.getInstance().markAgreementAsAccepted(RuntimeEnvironment.getApplication());
        return launch();
    }

    /** Restarts the platform stand-in with these version_info / notice members. */
    private void platform(String members) throws Exception {
        // The configuration holds only these members, unlike platformWith, which merges into
        // stubs/platform.json.
        File config = File.createTempFile("platform", ".json");
        config.deleteOnExit();
        Files.write(config.toPath(), ("{" + members + "}").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = PlatformServer.start(config);
        HostRun.pointSdkAt(server.url());
    }

    /** The address of the last page opened in the browser. */
    private static String browsed(MainActivity activity) {
        String url = null;
        // Drains every started activity and keeps the last ACTION_VIEW's address.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) url = i.getDataString();
        }
        return url;
    }

    private static void setConst(String name, String value) throws Exception {
        Field f = Class.forName("com.belsano.main.ConstNB").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private int count(String path) {
        // The trailing space keeps a path from matching longer paths that start with it.
        return (int) server.received().stream().filter(r -> r.startsWith(path + " ")).count();
    }

    private static String text(int id) {
        Dialog d = HostRun.topDialog();
        View v = d == null ? null : d.findViewById(id);
        // Null when no dialog is up, or the view is absent, not a TextView or not visible, so a
        // hidden button reads as null while await polls.
        return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    /** MainActivity's log of every SDK result, "result = <code>params=<json>". */
    private static String sdkResults() {
        StringBuilder sb = new StringBuilder();
        // The tag must match exactly, dashes and trailing space included.
        ShadowLog.getLogsForTag("----------------------- SDKCallback ").forEach(l -> sb.append(l.msg).append('\n'));
        return sb.toString();
    }
}
