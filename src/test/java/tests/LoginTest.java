/*
 * Drives the SDK's login flows from the game's side. Each test launches MainActivity against the
 * test platform server, taps through the SDK's dialogs by view id or visible text, and feeds
 * Google or Facebook sign-in results back as activity results. It then checks the messages sent to
 * UnityPlayer and the requests the platform received. platformConfig shapes the platform's
 * answers, and signOut drops the third-party sign-ins after each test. The helpers share the base
 * class's server, controller and message list, and relaunch keeps stored state, so restart tests
 * check what the SDK remembered.
 */
package tests;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.LandeRex.sakuraDemo.MainActivity;
import com.belsano.main.EmailLoginDialog;
import com.belsano.main.PassportAutoLoginThird;
import com.belsano.main.ThirdPartyLoginDialog;
import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import host.HostRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends SdkTestBase {

    /** The platform asks for a captcha on e-mail login; Google "g-del" is pending deletion, Facebook "fb-bind" has no e-mail;
     *  a "News" method shows a web notice. */
    @Override
    protected File platformConfig() {
        try {
            // Starts from the base config and only adds to it, so every other setting stays as the
            // base has it; org.json's lenient parser accepts the single-quoted literals.
            JSONObject config = new JSONObject(new String(Files.readAllBytes(super.platformConfig().toPath()), StandardCharsets.UTF_8))
                    .put("captcha", new JSONArray().put("/passport/email/login"))
                    .put("accounts", new JSONObject("{'google:g-del':{'user_delay_canceled':1},'facebook:fb-bind':{'email_bind':1}}"));
            // Appends a login method named "News" whose notice content holds a {host} placeholder;
            // the web-notice test expects the shown address to begin with the server's URL and
            // "/news?auth_token=".
            config.getJSONArray("login_config").put(new JSONObject("{'login_method':'News','notify':{'type':2,'title':'News','content':'{host}/news?',"
                    + "'url':'','width':0,'height':0,'leftbtn':'Close','rightbtn':'','delay':0}}"));
            // A fresh temporary file for each call, removed when the JVM exits, so the base config
            // file is never written.
            File file = File.createTempFile("platform", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (Exception e) {
            // Any read, parse or write failure stops setup with the cause attached, rather than
            // running against a half-built config.
            throw new IllegalStateException(e);
        }
    }

    /** Another phone for the next test: no Google or Facebook sign-in kept. */
    @After
    public void signOut() {
        LoginManager.getInstance().logOut();
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    @Test
    public void guestLoginReachesOnSdkLogin() throws Exception {
        loginAsGuest();
        assertTrue(lastMessage("OnSDKLogin").contains("\"success\":\"true\""));
    }

    @Test
    public void loginBeforeStartUpWaitsAndALoggedInLoginAnswersFromTheSession() throws Exception {
        // SDKLogin is called before start-up has finished; the login only completes after the
        // agreement is accepted and a guest account is chosen.
        MainActivity activity = launch();
        activity.SDKLogin();
        assertFalse(activity.IsSDKInit());
        HostRun.find(HostRun.topRoot(activity), "checkbox_agree_service").performClick();
        tap("btn_determine");
        tap("Play as guest");
        tap("btn_determine");
        await(activity::IsSDKLogin);
        // Baseline of /user/login requests: the second SDKLogin must answer from the kept session
        // with the same pfUid and add none.
        int verified = requests("/user/login");
        activity.SDKLogin();
        List<String> logins = messages("OnSDKLogin");
        assertEquals(2, logins.size());
        assertEquals(pfUid(logins.get(0)), pfUid(logins.get(1)));
        assertEquals(verified, requests("/user/login"));

        // a later start-up does not replay it: only the game's next SDKLogin logs in, once
        activity = relaunch();
        // settle runs three seconds of looper and wall clock, long enough for a replayed login to
        // appear, so a count still at 2 shows none was sent.
        settle();
        assertEquals(2, messages("OnSDKLogin").size());
        activity.SDKLogin();
        await(() -> messages("OnSDKLogin").size() == 3);
        // Settling again after the third message shows that one SDKLogin produced exactly one more
        // OnSDKLogin.
        settle();
        assertEquals(3, messages("OnSDKLogin").size());
    }

    @Test
    public void emailLoginPassesTheCaptchaAndRefusesAWrongCode() throws Exception {
        MainActivity activity = launchInitialized();
        activity.SDKLogin();
        String code = emailCode("player@example.com");
        // A wrong code first: the login must fail with a toast and leave the game logged out.
        type("et_code", "000000");
        tap("btn_determine");
        await(() -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.IsSDKLogin());
        type("et_code", code);
        tap("btn_determine");
        await(activity::IsSDKLogin);
        // each login was first answered with a captcha, then sent again with the captcha's answer
        assertEquals(4, requests("/passport/email/login"));
        // Two attempts (the wrong code, then the right one) each sent twice give 4; only the 2
        // resends contain captcha_challenge=, because requests matches each extra word as a
        // substring.
        assertEquals(2, requests("/passport/email/login captcha_challenge="));
    }

    @Test
    public void platformRefusalAndAnAnswerWithoutCodeLeadBackToTheMethods() throws Exception {
        MainActivity activity = launchInitialized();
        activity.SDKLogin();
        tap("Log in with Facebook");
        // An empty access token gets the Facebook login refused; the SDK toasts and stays on the
        // method list.
        signIn(LoginManager.REQUEST_CODE, "user_id", "fb-1", "access_token", "");
        await(() -> "Third-party login failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(HostRun.topDialog() instanceof ThirdPartyLoginDialog);

        // A second local server on a free port answers every path with 200 and an empty JSON
        // object, so the guest login gets an answer that parses but carries no code.
        HttpServer noCode = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noCode.createContext("/", ex -> {
            // The length 2 matches the two bytes of "{}" written next.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        noCode.start();
        HostRun.pointSdkAt("http://127.0.0.1:" + noCode.getAddress().getPort());
        tap("Play as guest");
        tap("btn_determine");
        await(() -> activity.getString(R.string.nb_msg_auto_login_failed).equals(ShadowToast.getTextOfLatestToast()));
        // Stopped only after the failure toast, so the failed login was answered by this server
        // rather than by a closed port.
        noCode.stop(0);
        assertTrue(HostRun.topDialog() instanceof ThirdPartyLoginDialog);
        // Neither the refusal nor the codeless answer reported anything to the game, not even a
        // failed login.
        assertNull(lastMessage("OnSDKLogin"));
    }

    @Test
    public void pendingDeletionIsUndoneAndTheEmailBindComesBeforeTheLogin() throws Exception {
        MainActivity activity = launchInitialized();
        activity.SDKLogin();
        tap("Log in with Google");
        // The Google id g-del is marked user_delay_canceled in platformConfig, so the login stops
        // at a prompt before any OnSDKLogin.
        signIn(996, "id", "g-del", "idToken", "gt");
        await(() -> HostRun.topDialog() instanceof PromptDialog);
        assertNull(lastMessage("OnSDKLogin"));
        // Confirming the prompt sends account-cancel with optype=undo and then completes the
        // login.
        tap("btn_determine");
        await(activity::IsSDKLogin);
        assertEquals(1, requests("/passport/user/account-cancel optype=undo"));

        activity.SDKChangeAccount();
        activity.SDKLogin();
        tap("Log in with Facebook");
        // fb-bind is marked email_bind, so an e-mail dialog opens on top before the login;
        // emailCode fills that dialog instead of opening the e-mail login.
        signIn(LoginManager.REQUEST_CODE, "user_id", "fb-bind", "access_token", "ft");
        await(() -> HostRun.topDialog() instanceof EmailLoginDialog);
        String code = emailCode("fan@example.com");
        assertFalse(activity.IsSDKLogin());
        type("et_code", code);
        tap("btn_determine");
        await(activity::IsSDKLogin);
        assertEquals(1, requests("/passport/email/bind"));
    }

    @Test
    public void guestAccountIsReusedAfterALogout() throws Exception {
        MainActivity activity = loginAsGuest();
        String uid = pfUid(lastMessage("OnSDKLogin"));
        activity.SDKChangeAccount();
        activity.SDKLogin();
        tap("Play as guest");
        tap("btn_determine");
        await(activity::IsSDKLogin);
        assertEquals(uid, pfUid(lastMessage("OnSDKLogin")));
        // The second guest login reuses the saved guest: the same pfUid and a single
        // register-guest request across both logins.
        assertEquals(1, requests("/passport/user/register-guest"));
    }

    @Test
    public void secondLaunchLogsEachSavedTypeInAutomatically() throws Exception {
        MainActivity activity = loginAsGuest();
        // Guest and e-mail logins both come back after a restart through /passport/user/login.
        activity = relaunchLogsInBy("/passport/user/login");

        activity.SDKChangeAccount();
        activity.SDKLogin();
        type("et_code", emailCode("mail@example.com"));
        tap("btn_determine");
        await(activity::IsSDKLogin);
        activity = relaunchLogsInBy("/passport/user/login");

        // Each row holds the button label, request code, id extra key and token extra key; the ids
        // become "Google-7" and "Facebook-7", and these logins come back through
        // /passport/user/register-third.
        for (Object[] s : new Object[][]{{"Google", 996, "id", "idToken"}, {"Facebook", LoginManager.REQUEST_CODE, "user_id", "access_token"}}) {
            activity.SDKChangeAccount();
            activity.SDKLogin();
            tap("Log in with " + s[0]);
            signIn((Integer) s[1], (String) s[2], s[0] + "-7", (String) s[3], "tok");
            await(activity::IsSDKLogin);
            activity = relaunchLogsInBy("/passport/user/register-third");
        }

        activity = relaunch();
        activity.SDKLogin();
        // switchUsername in the auto-login view leads to the method list without logging in.
        tap("switchUsername");
        await(() -> HostRun.topDialog() instanceof ThirdPartyLoginDialog);
        assertFalse(activity.IsSDKLogin());
    }

    @Test
    public void closingTheEmailLoginWhileACodeIsAskedForEndsItsThreadAndTheLateAnswerIsHarmless() throws Exception {
        MainActivity activity = launchInitialized();
        activity.SDKLogin();
        // Snapshot of live threads, so afterwards only threads started by the e-mail dialog are
        // watched.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        tap("Log in with email");
        Dialog email = HostRun.topDialog();
        type("et_mail", "late@example.com");
        tap("bt_get_code");
        HostRun.find(email.getWindow().getDecorView(), "lift_icon").performClick();   // closed before the platform answers
        // The late answer still shows its toast, while the method list stays on top.
        await(() -> "Code sent".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(HostRun.topDialog() instanceof ThirdPartyLoginDialog);
        // Waits until every NBHandlerThread started after the snapshot has ended.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("NBHandlerThread") && !before.contains(t)));
    }

    @Test
    public void aWebNoticeOfALoginMethodLoadsItsSignedAddressAndKeepsItOutOfTheText() throws Exception {
        MainActivity activity = launchInitialized();
        activity.SDKLogin();
        tap("News");
        await(() -> HostRun.topDialog() instanceof PromptDialog);
        Dialog notice = HostRun.topDialog();
        // The web view loads the address with {host} resolved and an auth_token parameter added,
        // while the visible text must not show the token.
        assertTrue(((WebView) notice.findViewById(R.id.web_prompt)).getUrl().startsWith(server.url() + "/news?auth_token="));
        assertFalse(((TextView) notice.findViewById(R.id.tv_prompt_content)).getText().toString().contains("auth_token"));
    }

    @Test
    public void afterARestartTheCaptchaOfAnEmailLoginStillPasses() throws Exception {
        MainActivity activity = launchInitialized();
        activity.SDKLogin();
        type("et_code", emailCode("first@example.com"));
        tap("btn_determine");
        await(activity::IsSDKLogin);
        MainActivity next = relaunch();
        next.SDKLogin();
        // switchUsername leaves the auto-login view, and a second address must pass the captcha
        // after the restart too.
        tap("switchUsername");
        type("et_code", emailCode("second@example.com"));
        tap("btn_determine");
        await(next::IsSDKLogin);
    }

    /** Three seconds of the main looper and the clock: past the splash timer and the platform's answers. */
    private static void settle() throws InterruptedException {
        // Each pass idles the main looper for 100 ms of virtual time and sleeps 100 ms of real
        // time, so both posted main-thread work and background replies advance; 30 passes make 3
        // seconds.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The game closed and started again (HostRun's restart): a new MainActivity, the stored preferences and sign-ins kept. */
    private MainActivity relaunch() throws Exception {
        // The old activity goes through pause, stop and destroy in that order before the new one
        // launches, as in a real restart.
        controller.pause().stop().destroy();
        return launchInitialized();
    }

    private MainActivity relaunchLogsInBy(String request) throws Exception {
        // The uid and request count taken before the restart are the baseline: the auto-login must
        // give the same pfUid with exactly one more request to the given path.
        String uid = pfUid(lastMessage("OnSDKLogin"));
        int sent = requests(request);
        MainActivity activity = relaunch();
        activity.SDKLogin();
        // The auto-login view must be seen on top before the login is awaited.
        await(() -> HostRun.topDialog() instanceof PassportAutoLoginThird);
        await(activity::IsSDKLogin);
        assertEquals(uid, pfUid(lastMessage("OnSDKLogin")));
        assertEquals(sent + 1, requests(request));
        return activity;
    }

    /** Opens the e-mail login (or fills the bind dialog on top), asks for a code and returns the one the platform sent. */
    private String emailCode(String email) throws Exception {
        if (!(HostRun.topDialog() instanceof EmailLoginDialog)) tap("Log in with email");
        type("et_mail", email);
        tap("bt_get_code");
        // Waits for both the recorded code and the e-mail dialog on top, so the following type
        // lands in that dialog's code field.
        await(() -> server.lastCode(email) != null && HostRun.topDialog() instanceof EmailLoginDialog);
        return server.lastCode(email);
    }

    private void signIn(int requestCode, String idKey, String id, String tokenKey, String token) {
        // Delivers RESULT_OK as if the sign-in activity returned, with the account id and token
        // under the extra keys the caller names.
        shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra(idKey, id).putExtra(tokenKey, token));
    }

    /**
     * Finds the view by id under the top window's root and sets its text directly, without key
     * events.
     */
    private void type(String id, String text) {
        ((EditText) HostRun.find(HostRun.topRoot(controller.get()), id)).setText(text);
    }

    /** Requests the platform received to that path whose parameters name each word after it. */
    private int requests(String pathAndWords) {
        // The first word is the path and every further word must appear somewhere in the request:
        // "/passport/user/account-cancel optype=undo" counts only entries that start with
        // "/passport/user/account-cancel " and contain "optype=undo". The trailing space keeps
        // "/user/login" from matching longer paths that begin with it.
        String[] words = pathAndWords.split(" ");
        return (int) server.received().stream().filter(r -> r.startsWith(words[0] + " ")
                && Arrays.stream(words).skip(1).allMatch(r::contains)).count();
    }

    private static List<String> messages(String method) {
        // Locked while streaming because messages are added from other threads; m[1] is the method
        // and m[2] the payload, kept in sending order.
        synchronized (UnityPlayer.sentMessages) {
            return UnityPlayer.sentMessages.stream().filter(m -> m[1].equals(method)).map(m -> m[2]).collect(Collectors.toList());
        }
    }

    private static String pfUid(String payload) throws Exception {
        // getString throws JSONException when the payload has no pfUid, which fails the test.
        return new JSONObject(payload).getString("pfUid");
    }
}
