/*
 * Tests SDKPay from order to result. Each test logs in as a guest with role info and shapes the
 * platform's answers with platformWith and the billing catalogue. It then waits for the exact
 * OnSDKPay message and counts order and Google verification requests. Tests that expect a paid
 * Google Play flow call payNextBillingFlow first; those without it end unpaid. A paid purchase
 * that could not be verified stays in the SDK's shared preferences until a later pay or billing
 * connection verifies it.
 */
package tests;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.LandeRex.sakuraDemo.MainActivity;
import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.belsano.ui.dialog.PromptDialog;
import com.unity3d.player.UnityPlayer;

import host.HostRun;
import host.PlatformServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class PayTest extends SdkTestBase {

    private static String order(String orderNo, String sku, String extra) {
        // The extra text is inserted raw before the closing brace, so it must be empty or start
        // with a comma, as in ",\"productSUBS\":1"; an empty sku still gives a sku field.
        return "{\"orderNo\":\"" + orderNo + "\",\"productName\":\"Gems\",\"productPrice\":499,\"orderInfo\":\"lv10\",\"sku\":\"" + sku + "\"" + extra + "}";
    }

    private MainActivity loginWithRole() throws Exception {
        MainActivity activity = loginAsGuest();
        activity.SDKSetRoleInfo("r1;Ann;3;S3;G;10;2;500;0");
        return activity;
    }

    private void awaitPay(String orderNo, String success) throws InterruptedException {
        // The whole message must match: object GameStart, method OnSDKPay and a payload with
        // exactly these two fields in this order.
        String[] sent = {"GameStart", "OnSDKPay", "{\"cpOrderId\":\"" + orderNo + "\",\"success\":\"" + success + "\"}"};
        await(() -> {
            synchronized (UnityPlayer.sentMessages) {
                return UnityPlayer.sentMessages.stream().anyMatch(m -> Arrays.equals(m, sent));
            }
        });
    }

    private int count(String path) {
        return (int) server.received().stream().filter(r -> r.startsWith(path)).count();
    }

    @Test
    public void paidGooglePurchaseReachesOnSdkPay() throws Exception {
        MainActivity activity = loginWithRole();
        BillingClient.addCatalogueProduct("gems_100", BillingClient.ProductType.INAPP, 4990000, "USD", "$4.99");
        payNextBillingFlow();
        activity.SDKPay(order("cp-1", "gems_100", ""));
        awaitPay("cp-1", "true");
        assertEquals(1, count("/pf/google/go-notify"));
        String purchase = AppsFlyerLib.records.get(AppsFlyerLib.records.size() - 1);
        // The catalogue price shown as "$4.99" must reach the last AppsFlyer record as
        // af_revenue=4.99 in an af_purchase event.
        assertTrue(purchase, purchase.startsWith("logEvent af_purchase") && purchase.contains("af_revenue=4.99"));
    }

    @Test
    public void payIsRefusedBeforeLoginWithoutSkuAndWhileAnOrderRuns() throws Exception {
        MainActivity activity = launchInitialized();
        activity.SDKPay(order("cp-1", "gems_100", ""));
        // Refused before login with only a toast; the single /pay/order counted at the end shows
        // no order was sent.
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
        activity.SDKLogin();
        tap("Play as guest");
        await(() -> HostRun.topDialog() instanceof PromptDialog);
        tap("btn_determine");
        await(activity::IsSDKLogin);
        activity.SDKSetRoleInfo("r1;Ann;3;S3;G;10;2;500;0");
        try {
            // Without a sku the order is rejected synchronously by a JSONException from SDKPay,
            // before any request.
            activity.SDKPay("{\"orderNo\":\"cp-2\",\"productName\":\"Gems\",\"productPrice\":499,\"orderInfo\":\"lv10\"}");
            fail("no sku");
        } catch (JSONException expected) {
        }
        activity.SDKPay(order("cp-3", "gems_100", ""));
        // cp-4 arrives while cp-3 runs and is turned away; cp-3 alone reaches /pay/order and, with
        // no paid flow set, ends unsuccessful.
        activity.SDKPay(order("cp-4", "gems_100", ""));
        assertEquals("A payment is already in progress", ShadowToast.getTextOfLatestToast());
        awaitPay("cp-3", "false");
        assertEquals(1, count("/pay/order"));
    }

    @Test
    public void refusedOrderToastsAndReportsFailure() throws Exception {
        MainActivity activity = loginWithRole();
        activity.SDKPay(order("cp-1", "", ""));
        awaitPay("cp-1", "false");
        assertEquals("Could not create the order", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guestOrderRefusedWith412ShowsTheBindPrompt() throws Exception {
        // Guests may not pay here, so the order is refused and a prompt offering "Bind account"
        // follows.
        platformWith("guest_pay", false);
        MainActivity activity = loginWithRole();
        activity.SDKPay(order("cp-1", "gems_100", ""));
        awaitPay("cp-1", "false");
        assertTrue(HostRun.topDialog() instanceof PromptDialog);
        assertTrue(HostRun.find(HostRun.topRoot(activity), "Bind account") != null);
    }

    @Test
    public void payDialogMethodsLinkGooglePlayAndClose() throws Exception {
        platformWith("pay", new JSONArray("[{\"method\":\"link\",\"name\":\"Web pay\",\"url\":\"https://pay.example/o\"},"
                + "{\"method\":\"pf\",\"name\":\"Google Play\"}]"));
        MainActivity activity = loginWithRole();
        BillingClient.addCatalogueProduct("gems_100", BillingClient.ProductType.INAPP, 4990000, "USD", "$4.99");

        activity.SDKPay(order("cp-1", "gems_100", ""));
        // Submitting without choosing takes the first listed method, the web link: the URL opens
        // in a viewer and success is reported without Google Play.
        tap("nbpay_submit");
        awaitPay("cp-1", "true");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://pay.example/o", opened.getAction() + " " + opened.getDataString());

        activity.SDKPay(order("cp-2", "gems_100", ""));
        tap("Google Play");
        shadowOf(Looper.getMainLooper()).idle();   // the list shows the new choice before the next tap
        tap("nbpay_submit");
        awaitPay("cp-2", "false");
        // The Google Play flow was not marked paid, so cp-2 fails and no verification is sent.
        assertEquals(0, count("/pf/google/go-notify"));

        activity.SDKPay(order("cp-3", "gems_100", ""));
        tap("nbpay_close");
        awaitPay("cp-3", "false");
        // Closing reports failure and leaves no dialog open.
        assertNull(HostRun.topDialog());
    }

    @Test
    public void orderAnswerWithoutDataFailsAndLeavesTheNextPayFree() throws Exception {
        platformWith("order_omit", "data");
        MainActivity activity = loginWithRole();
        activity.SDKPay(order("cp-1", "gems_100", ""));
        awaitPay("cp-1", "false");
        activity.SDKPay(order("cp-2", "gems_100", ""));
        awaitPay("cp-2", "false");
        // A failed order must release the in-progress lock; two order requests show cp-2 was not
        // turned away.
        assertEquals(2, count("/pay/order"));
    }

    @Test
    public void orderWithoutPayMethodsGoesToGooglePlay() throws Exception {
        // With no pay methods in the order answer the method dialog is skipped and the Google Play
        // flow starts directly.
        platformWith("order_omit", "pay");
        MainActivity activity = loginWithRole();
        BillingClient.addCatalogueProduct("gems_100", BillingClient.ProductType.INAPP, 4990000, "USD", "$4.99");
        payNextBillingFlow();
        activity.SDKPay(order("cp-1", "gems_100", ""));
        awaitPay("cp-1", "true");
        assertEquals(1, count("/pf/google/go-notify"));
    }

    @Test
    public void payDialogWithoutUsableMethodsStaysOpenOnSubmit() throws Exception {
        platformWith("pay", new JSONArray("[\"pf\"]"));   // not an object: the entry is skipped
        MainActivity activity = loginWithRole();
        activity.SDKPay(order("cp-1", "gems_100", ""));
        // Submit with no usable method leaves the dialog open, so the close tap still finds
        // nbpay_close and produces the failure.
        tap("nbpay_submit");
        tap("nbpay_close");
        awaitPay("cp-1", "false");
    }

    private Set<String> cachedTokens(MainActivity activity) {
        // Null when the SDK has never stored the key.
        return activity.getSharedPreferences("nbsdk_shared_prefs", Context.MODE_PRIVATE).getStringSet("PAY_SP_KEY", null);
    }

    /** A paid Google purchase whose verification cannot reach the platform: its token stays cached. */
    private MainActivity paidButNotVerified() throws Exception {
        platformWith("pay", new JSONArray("[{\"method\":\"pf\",\"name\":\"Google Play\"}]"));
        MainActivity activity = loginWithRole();
        BillingClient.addCatalogueProduct("gems_100", BillingClient.ProductType.INAPP, 4990000, "USD", "$4.99");
        activity.SDKPay(order("cp-1", "gems_100", ""));
        // Pointed away only after SDKPay, so the order still reaches the test server but the
        // purchase's verification does not.
        HostRun.pointSdkAt("http://127.0.0.1:9");
        payNextBillingFlow();
        tap("nbpay_submit");
        awaitPay("cp-1", "false");
        assertEquals("Payment failed(1)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cachedTokens(activity).size());
        // Pointing back lets the callers' later verification reach the same server.
        HostRun.pointSdkAt(server.url());
        return activity;
    }

    @Test
    public void unverifiedPurchaseIsReissuedByTheNextPay() throws Exception {
        MainActivity activity = paidButNotVerified();
        activity.SDKPay(order("cp-2", "gems_100", ""));
        tap("nbpay_submit");
        // The next pay first verifies the cached cp-1 purchase, reported as success, then cp-2
        // runs unpaid and fails; the single go-notify is cp-1's, since the earlier attempt went to
        // the other address.
        awaitPay("cp-1", "true");
        awaitPay("cp-2", "false");
        assertEquals(1, count("/pf/google/go-notify"));
        assertTrue(cachedTokens(activity).isEmpty());
    }

    @Test
    public void unverifiedPurchaseIsReissuedAtTheNextBillingConnect() throws Exception {
        paidButNotVerified();
        PlatformServer platform = server;
        startPlatform();   // the app starts again: new SDK objects, the same phone storage and platform
        // The newly started server is stopped and the old one restored, so its received requests
        // and the cached token carry over.
        server.stop();
        server = platform;
        HostRun.pointSdkAt(server.url());
        MainActivity activity = launchInitialized();
        // No pay call here: launching alone connects billing, verifies the cached purchase,
        // empties the cache and logs af_purchase.
        await(() -> cachedTokens(activity).isEmpty());
        assertEquals(1, count("/pf/google/go-notify"));
        assertTrue(AppsFlyerLib.records.get(AppsFlyerLib.records.size() - 1).startsWith("logEvent af_purchase"));
    }

    @Test
    public void subscriptionIsAcknowledgedAndVerified() throws Exception {
        MainActivity activity = loginWithRole();
        BillingClient.addCatalogueProduct("vip_month", BillingClient.ProductType.SUBS, 9990000, "USD", "$9.99");
        payNextBillingFlow();
        // The productSUBS field marks the order as a subscription for the SUBS product.
        activity.SDKPay(order("cp-1", "vip_month", ",\"productSUBS\":1"));
        awaitPay("cp-1", "true");
        assertEquals(1, count("/pf/google/go-notify"));
    }

    /** The test's own call that makes the billing stand-in's next flow paid. */
    static void payNextBillingFlow() throws Exception {
        // Looked up as a declared method, made accessible and invoked on null, so setNextPurchase
        // must be static and may be non-public.
        java.lang.reflect.Method paid = BillingClient.class.getDeclaredMethod("setNextPurchase");
        paid.setAccessible(true);
        paid.invoke(null);
    }
}
