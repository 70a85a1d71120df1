/*
 * Checks how MainActivity.SDKSetRoleInfo's semicolon-separated role string becomes a
 * /belsano/server-role request, how empty fields fall back to stored values, when player-creation
 * events reach AppsFlyer and Firebase, and that payment waits for a role. Requests are read from
 * the platform server's log through sent, and submit waits until the role call has produced one
 * more request.
 */
package tests;

import com.LandeRex.sakuraDemo.MainActivity;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RoleInfoTest extends SdkTestBase {
    /**
     * A pay request used by the test for payment before and after a role is known.
     */
    private static final String PAY = "{\"orderNo\":\"o1\",\"productName\":\"Gems\",\"productPrice\":1,\"orderInfo\":\"x\",\"sku\":\"gems\"}";

    /** The requests the platform received on that path, each as "&k=v&...&". */
    private List<String> sent(String path) {
        // A log entry is the path, a space, then the parameters; wrapping them in "&" lets
        // contains("&role_id=r1&") match whole fields only, so it cannot hit a longer key ending
        // in role_id.
        return server.received().stream().filter(r -> r.startsWith(path + " "))
                .map(r -> "&" + r.substring(path.length() + 1) + "&").collect(Collectors.toList());
    }

    private String submit(MainActivity activity, String role) throws InterruptedException {
        // Counting first makes the returned request the one this call caused, not an earlier one.
        int before = sent("/belsano/server-role").size();
        activity.SDKSetRoleInfo(role);
        await(() -> sent("/belsano/server-role").size() > before);
        return sent("/belsano/server-role").get(before);
    }

    @Test
    public void roleReachesServerRoleEvent() throws Exception {
        MainActivity activity = loginAsGuest();
        // The uid is taken from the login message's pfUid value and must come back as pf_uid.
        String uid = lastMessage("OnSDKLogin").replaceAll(".*\"pfUid\":\"(\\d+)\".*", "$1");
        String role = submit(activity, "r1;Ann;3;S3;G;10;2;500;1;x;1700000000");
        // From this string, field 0 gives role_id and cp_uid, 1 role_name, 2 server_id, 3
        // server_name, 5 role_level and 10 role_time.
        for (String field : new String[]{"submit_type=enter_game", "server_id=3", "server_name=S3", "role_id=r1",
                "role_name=Ann", "role_level=10", "role_time=1700000000", "cp_uid=r1", "pf_uid=" + uid}) {
            assertTrue(field + " in " + role, role.contains("&" + field + "&"));
        }
    }

    @Test
    public void emptyFieldsKeepStoredValuesAndOnlyNewRolesWithElevenFieldsAreCreated() throws Exception {
        MainActivity activity = loginAsGuest();
        AppsFlyerLib.records.clear();
        FirebaseAnalytics.records.clear();
        // Field 8 is 1, but without the eleventh field no creation event is logged.
        submit(activity, "r1;Ann;3;S3;G;10;2;500;1");           // 9 fields: no creation time
        submit(activity, "r1;Ann;3;S3;G;10;2;500;0;x;1700000000"); // not a new role
        assertTrue(AppsFlyerLib.records.isEmpty() && FirebaseAnalytics.records.isEmpty());

        // Eleven fields with field 8 set to 1: exactly one event to each library.
        submit(activity, "r1;Ann;3;S3;G;10;2;500;1;x;1700000005");
        assertEquals("[logEvent af_player_create {roleId=r1}]", AppsFlyerLib.records.toString());
        assertEquals("[logEvent player_create Bundle[{roleId=r1}]]", FirebaseAnalytics.records.toString());

        // Empty server and role fields, and the missing time, keep the stored r1, 3, S3 and
        // 1700000005 from the previous submission.
        String role = submit(activity, ";Ann2;;;G;11;2;600;0");
        assertTrue(role, role.contains("&server_id=3&") && role.contains("&server_name=S3&") && role.contains("&role_id=r1&")
                && role.contains("&role_name=Ann2&") && role.contains("&role_level=11&") && role.contains("&role_time=1700000005&"));
    }

    @Test
    public void roleBeforeLoginIsNotSentNorKeptAndPayWaitsForIt() throws Exception {
        MainActivity activity = launchInitialized();
        // Before login: neither sent nor stored, as the single server-role request below shows.
        activity.SDKSetRoleInfo("r1;Ann;3;S3;G;10;2;500;1;x;1700000000");
        activity.SDKLogin();
        tap("Play as guest");
        tap("btn_determine");
        await(activity::IsSDKLogin);
        activity.SDKPay(PAY);                                    // refused: no server and role kept

        submit(activity, "r1;Ann;3;S3;G;10;2;500;0");
        // One request in all, so the role set before login was never sent.
        assertEquals(1, sent("/belsano/server-role").size());
        assertTrue(sent("/pay/order").isEmpty());
        activity.SDKPay(PAY);
        await(() -> !sent("/pay/order").isEmpty());
        String order = sent("/pay/order").get(0);
        assertTrue(order, order.contains("&server_id=3&") && order.contains("&role_id=r1&"));
    }
}
