/*
 * Tests of the SDK language switch, driven through SDKLJumpThirdPartApp with JSON whose extendData
 * holds a language code, and of other commands passed to it as plain strings. The checks read
 * languageTagString from GetSDKInfo, the app's resource locale, or the applang parameter of server
 * requests.
 */
package tests;

import com.LandeRex.sakuraDemo.MainActivity;
import com.belsano.main.BELSANO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LanguageTest extends SdkTestBase {

    /**
     * Reads the chosen language tag out of the SDK info JSON.
     */
    private static String language(MainActivity activity) throws Exception {
        return new JSONObject(activity.GetSDKInfo()).getString("languageTagString");
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("SakuraSDK").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void changedLanguageRefetchesParamsAndOutlivesARestart() throws Exception {
        MainActivity activity = loginAsGuest();
        // After guest login, every field of the SDK info follows the en-US system locale.
        assertEquals("{\"languageTagString\":\"en-US\",\"languageString\":\"en_US\",\"systemTagLanguage\":\"en-US\"}", activity.GetSDKInfo());

        activity.SDKLJumpThirdPartApp("{\"ChangeLanguage\":1,\"extendData\":4}");
        // Code 4 selects ja, while systemTagLanguage still reports the device locale.
        assertEquals("{\"languageTagString\":\"ja\",\"languageString\":\"ja\",\"systemTagLanguage\":\"en-US\"}", activity.GetSDKInfo());
        await(() -> server.received().stream().anyMatch(r -> r.startsWith("/platform/game/sys-param") && r.contains("applang=ja")));

        controller.pause().stop().destroy();   // the game is closed and started again
        MainActivity restarted = launch();
        // The relaunched activity must finish init before its checks; the chosen language then
        // survives the restart in resources, SDK info and the /game/check request.
        await(restarted::IsSDKInit);
        assertEquals("ja", restarted.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        assertEquals("ja", language(restarted));
        assertTrue(server.received().stream().anyMatch(r -> r.startsWith("/game/check") && r.contains("applang=ja")));
    }

    @Test
    public void languageTableEdges() throws Exception {
        MainActivity activity = launchInitialized();
        // Language codes and the tags they give; 0 falls back to en, the same as 14.
        String[][] table = {{"1", "zh-CN"}, {"14", "en"}, {"13", "pt"}, {"0", "en"}, {"2", "zh-TW"}};
        for (String[] row : table) {
            activity.SDKLJumpThirdPartApp("{\"ChangeLanguage\":1,\"extendData\":" + row[0] + "}");
            assertEquals(row[1], language(activity));
        }
        activity.SDKLJumpThirdPartApp("{\"ChangeLanguage\":5}");   // no code: the language stays
        assertEquals("zh-TW", language(activity));

        BELSANO.getInstance().followSystemLanguage(activity);
        // followSystemLanguage drops the chosen language and reports the system tag again.
        assertEquals(BELSANO.getInstance().getSystemLanguage().toLanguageTag(), language(activity));
    }

    @Test
    public void storeReviewCompletes() throws Exception {
        launch().SDKLJumpThirdPartApp("appstoreReview");
        // The review flow finishes asynchronously, so the test waits for its log line.
        await(() -> logged("Review completed."));
    }

    @Test
    public void exitReportsAndClosesTheUserCentre() throws Exception {
        MainActivity activity = loginAsGuest();
        activity.SDKLJumpThirdPartApp("onExitReact");
        assertTrue(logged("SDK已成功退出"));
        activity.ContactCustomerService("userCenter");
        // After the exit, opening the user centre only shows the initializing toast.
        assertEquals("Initializing...", ShadowToast.getTextOfLatestToast());
    }
}
