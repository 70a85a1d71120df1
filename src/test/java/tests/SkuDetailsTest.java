/*
 * Checks SDKGetSkuDetails against the stubbed BillingClient catalogue: a found product reaches the
 * game as an OnSDKGetSkuDetails message, while unready billing or an unknown id only logs under
 * the SakuraSDK tag.
 */
package tests;

import android.os.Looper;

import com.LandeRex.sakuraDemo.MainActivity;
import com.android.billingclient.api.BillingClient;

import host.HostRun;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SkuDetailsTest extends SdkTestBase {

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("SakuraSDK").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void foundProductReachesOnSdkGetSkuDetails() throws Exception {
        MainActivity activity = launchInitialized();
        BillingClient.addCatalogueProduct("gems_100", BillingClient.ProductType.INAPP, 4990000, "USD", "$4.99");
        activity.SDKGetSkuDetails("gems_100");
        await(() -> lastMessage("OnSDKGetSkuDetails") != null);
        JSONObject details = new JSONObject(lastMessage("OnSDKGetSkuDetails"));
        // The three fields are joined so one assert checks them all.
        assertEquals("USD $4.99 true", details.getString("getPriceCurrencyCode") + " "
                + details.getString("getFormattedPrice") + " " + details.getString("success"));
    }

    @Test
    public void billingNotReadyOrUnknownIdSendsNothing() throws Exception {
        BillingClient.addCatalogueProduct("gems_100", BillingClient.ProductType.INAPP, 4990000, "USD", "$4.99");
        // Added before launch, so the only missing piece is the billing connection, which waits
        // for the agreement.
        MainActivity activity = launch();   // first run: the agreement is open, billing is not connected
        activity.SDKGetSkuDetails("gems_100");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("Google支付未初始化"));

        // Ticking the box directly on the open agreement dialog, then confirming it.
        HostRun.find(HostRun.topRoot(activity), "checkbox_agree_service").performClick();
        tap("btn_determine");
        await(activity::IsSDKInit);
        activity.SDKGetSkuDetails("no_such_product");
        await(() -> logged("商品详情获取失败"));
        // The unknown id sends nothing to the game.
        assertNull(lastMessage("OnSDKGetSkuDetails"));
    }
}
