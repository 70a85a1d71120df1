/*
 * Drives the user-centre side menu end to end: each test logs in or launches through the
 * SdkTestBase helpers, opens the menu with MainActivity.ContactCustomerService("userCenter"), then
 * checks the dialog HostRun.topDialog reports, the rows of its list, the floating ball's views and
 * the requests the test server received. The platformConfig override serves a copy of the base
 * config whose pop_tl holds a news title, so the ball starts with its red dot. Ball views are read
 * by field name through reflection. Menu views are looked up in whichever dialog is on top, so
 * menuView, redPoint, loaded and followLink need the menu dialog showing. Bind links go straight
 * to the web view's client, and its answer tells whether a sign-in started or the page loads.
 */
package tests;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.LandeRex.sakuraDemo.MainActivity;
import com.belsano.main.FloatBallView;
import com.belsano.main.PassportLeftDialog;
import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;
import com.facebook.login.LoginManager;

import host.HostRun;
import menu.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserCentreTest extends SdkTestBase {

    /** The platform's rows as in stubs/platform.json, with a news title so the ball carries its red dot. */
    @Override
    protected File platformConfig() {
        // Writes to a temp file instead of changing the base file. If the base text lacks the
        // exact `"pop_tl": ""`, replace changes nothing and the copy equals the base; deleteOnExit
        // removes the copy when the JVM ends.
        try {
            File f = File.createTempFile("platform", ".json");
            f.deleteOnExit();
            return Files.writeString(f.toPath(), Files.readString(super.platformConfig().toPath())
                    .replace("\"pop_tl\": \"\"", "\"pop_tl\": \"News\"")).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads a private View field of the FloatBallView singleton for the current activity. It is
     * null until the ball has built that view, which is why callers await a non-null value first;
     * a renamed field fails the test with an AssertionError.
     */
    private View ball(String field) {
        try {
            Field f = FloatBallView.class.getDeclaredField(field);
            f.setAccessible(true);
            return (View) f.get(FloatBallView.getInstance(controller.get()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private MainActivity openMenu() throws InterruptedException {
        MainActivity activity = loginAsGuest();
        await(() -> ball("ballView") != null);
        return openMenu(activity);
    }

    /** Opens the menu and lets the platform refresh that opening asks for land, as a player would see it. */
    private MainActivity openMenu(MainActivity activity) throws InterruptedException {
        // Counts the sys-param requests sent before opening, so the wait below ends only once
        // opening has sent a new one; with 2 before, it waits for a third.
        long fetched = server.received().stream().filter(r -> r.startsWith("/platform/game/sys-param")).count();
        activity.ContactCustomerService("userCenter");
        // Three children matches the three platform rows (Account, Support and the untitled one)
        // that menuOpensWithThePlatformRows asserts.
        await(() -> HostRun.topDialog() instanceof PassportLeftDialog && ((ListView) menuView(R.id.menuListView)).getChildCount() == 3
                && server.received().stream().filter(r -> r.startsWith("/platform/game/sys-param")).count() > fetched);
        // A fixed extra half second lets the refresh's response reach the menu after its request
        // is seen; the await polls a deadline instead of sleeping.
        long until = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > until);
        return activity;
    }

    /**
     * Searches only the top dialog; with no dialog showing, topDialog is null and this throws a
     * NullPointerException.
     */
    private View menuView(int id) {
        return HostRun.topDialog().findViewById(id);
    }

    /**
     * HostRun.find throws IllegalArgumentException when no visible view has that id name or text;
     * that case becomes false here.
     */
    private boolean shown(String text) {
        try {
            return HostRun.find(HostRun.topRoot(controller.get()), text) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Goes from the row's text view to its parent row layout and that row's red-point image, and
     * returns the visibility constant, which tests compare with VISIBLE, INVISIBLE and GONE.
     */
    private int redPoint(String row) {
        return ((View) HostRun.find(menuView(R.id.menuListView), row).getParent()).findViewById(R.id.imgRedPoint).getVisibility();
    }

    @Test
    public void menuOpensWithThePlatformRows() throws Exception {
        openMenu();
        ListView list = (ListView) menuView(R.id.menuListView);
        List<String> rows = new ArrayList<>();
        // The third row's title is empty; it is the hidden row tapped in
        // hiddenRowShowsDebugInfoOnFiveTapsWithinTwoSeconds.
        for (int i = 0; i < list.getCount(); i++) rows.add(((MenuItem) list.getItemAtPosition(i)).getTitle());
        assertEquals(Arrays.asList("Account", "Support", ""), rows);
        // The ball is hidden while the menu is open and shows again once back closes the menu.
        assertEquals(View.GONE, ball("ballView").getVisibility());

        tap("Support");
        assertTrue(shadowOf((WebView) menuView(R.id.left_view_web)).getLastLoadedUrl().startsWith(server.url() + "/web/kefu?"));
        HostRun.topDialog().onBackPressed();
        assertNull(HostRun.topDialog());
        assertEquals(View.VISIBLE, ball("ballView").getVisibility());
    }

    @Test
    public void menuAskedForBeforeItIsReadyOpensWhenReady() throws Exception {
        // The menu is asked for before any login, so only a toast appears; the guest login later
        // has to open the menu with no second request.
        MainActivity activity = launchInitialized();
        activity.ContactCustomerService("userCenter");
        assertEquals("Initializing...", ShadowToast.getTextOfLatestToast());
        assertNull(HostRun.topDialog());

        activity.SDKLogin();
        tap("Play as guest");
        tap("btn_determine");
        await(() -> HostRun.topDialog() instanceof PassportLeftDialog);
        assertEquals(View.GONE, ball("ballView").getVisibility());
    }

    @Test
    public void redPointsShowUntilOpened() throws Exception {
        MainActivity activity = loginAsGuest();
        await(() -> ball("redDot") != null);
        assertEquals(View.VISIBLE, ball("redDot").getVisibility());
        openMenu(activity);
        assertEquals(View.GONE, ball("redDot").getVisibility());
        assertEquals(View.VISIBLE, redPoint("Support"));
        // Account carries no mark in the config, and its dot is INVISIBLE rather than GONE, so the
        // row keeps its layout.
        assertEquals(View.INVISIBLE, redPoint("Account"));

        tap("Support");
        // Opening the row clears its dot in the open menu, yet the next opening below shows it
        // again from the platform's data.
        await(() -> redPoint("Support") == View.INVISIBLE);
        HostRun.topDialog().onBackPressed();
        openMenu(activity);   // the platform still marks the row
        await(() -> redPoint("Support") == View.VISIBLE);
    }

    @Test
    public void hiddenRowShowsDebugInfoOnFiveTapsWithinTwoSeconds() throws Exception {
        openMenu();
        // A phone's uptime is long past the 2 s window; Robolectric's clock starts near zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < 9; i++) {   // four taps, a pause past two seconds, five taps
            assertTrue(HostRun.topDialog() instanceof PassportLeftDialog);
            tap("");
            // After the fourth tap (i == 3) the clock moves on 2.5 s, so those four fall out of
            // the two-second window; only taps i = 4 to 8 count, and the dialog check at the top
            // of each turn proves the first four opened nothing.
            if (i == 3) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        }
        assertTrue(HostRun.topDialog() instanceof PromptDialog);
        tap("Copy");
        ClipboardManager clip = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied debug text must name the test server's URL as API_HOST.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("API_HOST=" + server.url()));
    }

    /**
     * Returns shouldOverrideUrlLoading's answer: true when the client takes the link itself to
     * start a sign-in, false when the web view loads it as a page.
     */
    private boolean followLink(String loginType) {
        WebView web = (WebView) menuView(R.id.left_view_web);
        String link = server.url() + "/web/belsano_n54rlxgs_third_account?login_type=" + loginType;
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
    }

    @Test
    public void bindLinkStartsTheSignInOfItsType() throws Exception {
        ShadowActivity shadow = shadowOf(openMenu());
        // Drains every request already started, so each one read after a link belongs to that
        // link.
        while (shadow.getNextStartedActivityForResult() != null) { }   // the start-up's permission request
        // An unsupported login type is neither taken over nor starts any activity.
        assertFalse(followLink("line"));
        assertNull(shadow.getNextStartedActivityForResult());

        assertTrue(followLink("facebook"));
        assertEquals(LoginManager.REQUEST_CODE, shadow.getNextStartedActivityForResult().requestCode);

        assertTrue(followLink("google"));
        ShadowActivity.IntentForResult google = shadow.getNextStartedActivityForResult();
        assertEquals(996, google.requestCode);
        // Feeds a successful result with an id and token back to that same request, as the sign-in
        // screen would.
        shadow.receiveResult(google.intent, Activity.RESULT_OK, new Intent().putExtra("id", "g-1").putExtra("idToken", "gt"));
        // The guest's pfUid from the last OnSDKLogin message must come back as guest_uid in a
        // register-third request with login_pfkey=google.
        String uid = new JSONObject(lastMessage("OnSDKLogin")).getString("pfUid");
        await(() -> server.received().stream().anyMatch(r -> r.startsWith("/passport/user/register-third")
                && r.contains("login_pfkey=google") && r.contains("guest_uid=" + uid)));
    }

    @Test
    public void bindLinkWithoutLoginTypeLoadsAsAPage() throws Exception {
        openMenu();
        WebView web = (WebView) menuView(R.id.left_view_web);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/web/belsano_n54rlxgs_third_account"));
    }

    @Test
    public void finishedBindReloadsTheDefaultRowScrolledOffScreen() throws Exception {
        // platformConfig() is the overridden one here, so the sidebar is replaced on the copy that
        // already has the news title.
        JSONObject config = new JSONObject(Files.readString(platformConfig().toPath()));
        JSONArray rows = new JSONArray();
        // Twenty rows make the list long, and only the last one, row 19, is the default, so the
        // menu first loads row 19's URL.
        for (int i = 0; i < 20; i++) {
            rows.put(new JSONObject().put("keyword", "row" + i).put("url", "{host}/web/row" + i + "?").put("red_point", "0")
                    .put("desc", "Row " + i).put("default", i == 19 ? "1" : "0"));
        }
        platformWith("sys_param", config.getJSONObject("sys_param").put("sidebar", rows));
        ShadowActivity shadow = shadowOf(loginAsGuest());
        controller.get().ContactCustomerService("userCenter");
        await(() -> HostRun.topDialog() instanceof PassportLeftDialog && loaded().contains("/web/row19?"));
        ((ListView) menuView(R.id.menuListView)).setSelection(0);   // the player scrolls back to the top
        tap("Row 0");
        assertTrue(loaded().contains("/web/row0?"));
        while (shadow.getNextStartedActivityForResult() != null) { }
        assertTrue(followLink("google"));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("id", "g-1").putExtra("idToken", "gt"));
        // After the bind result the menu goes back to the default row's URL even though the player
        // had moved to row 0 and row 19 is scrolled away.
        await(() -> loaded().contains("/web/row19?"));
    }

    private String loaded() {
        // String.valueOf gives "null" when nothing has loaded, so callers' contains checks return
        // false instead of throwing.
        return String.valueOf(shadowOf((WebView) menuView(R.id.left_view_web)).getLastLoadedUrl());
    }

    @Test
    public void emailBindLinkOfAGuestHidesGuestLogin() throws Exception {
        MainActivity activity = openMenu();
        // The username rides inside the login_type value. The link still loads as a page, yet
        // after switching account the login screen offers email and no guest play.
        assertFalse(followLink("email&username=a@b.co"));
        activity.SDKChangeAccount();
        activity.SDKLogin();
        await(() -> shown("Log in with email"));
        assertFalse(shown("Play as guest"));
    }
}
