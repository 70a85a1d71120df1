/*
 * Checks the two ways out of a session: the game's SDKChangeAccount and the SDK's own
 * switchAccount. Each must leave the game logged out, send one /belsano/user-logout request and
 * bring back the method list on the next login.
 */
package tests;

import android.app.Activity;
import android.content.Intent;

import com.LandeRex.sakuraDemo.MainActivity;
import com.belsano.main.BELSANO;
import com.belsano.main.ThirdPartyLoginDialog;
import com.facebook.login.LoginManager;

import host.HostRun;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends SdkTestBase {

    @Test
    public void changeAccountReachesOnSdkChangeAccountAndTheNextLoginShowsTheMethods() throws Exception {
        MainActivity activity = loginAsGuest();
        String uid = new JSONObject(lastMessage("OnSDKLogin")).getString("pfUid");
        activity.SDKChangeAccount();
        // Reported at once with a fixed payload, before the logout request reaches the platform.
        assertEquals("{\"success\":\"true\"}", lastMessage("OnSDKChangeAccount"));
        assertFalse(activity.IsSDKLogin());
        // Waits for exactly one logout and for a request that names the old guest's pf_uid.
        await(() -> logouts() == 1 && server.received().stream().anyMatch(r -> r.contains("pf_uid=" + uid)));
        // the guest is still saved: only the logout flag keeps the auto-login view away
        activity.SDKLogin();
        await(() -> HostRun.topDialog() instanceof ThirdPartyLoginDialog);
    }

    @Test
    public void switchAccountSignsOutAndOnlyASessionIsReported() throws Exception {
        MainActivity activity = launchInitialized();
        activity.SDKChangeAccount();
        activity.SDKLogin();
        tap("Log in with Facebook");
        // The Facebook sign-in is started for LoginManager.REQUEST_CODE, and its result is
        // delivered under that same code.
        assertEquals(LoginManager.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity).callOnActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("user_id", "fb-9").putExtra("access_token", "t9"));
        await(activity::IsSDKLogin);

        BELSANO.getInstance().switchAccount();
        await(() -> HostRun.topDialog() instanceof ThirdPartyLoginDialog);
        assertFalse(activity.IsSDKLogin());
        await(() -> logouts() == 1);
        // signed out of Facebook: its sign-in is asked for again
        tap("Log in with Facebook");
        // A second started sign-in shows that switchAccount cleared the Facebook session rather
        // than reusing it.
        assertEquals(LoginManager.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    private int logouts() {
        return (int) server.received().stream().filter(r -> r.startsWith("/belsano/user-logout")).count();
    }
}
