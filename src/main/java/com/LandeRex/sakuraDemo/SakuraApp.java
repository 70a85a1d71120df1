/*
 * Application subclass that, once the user has accepted the agreement, starts the analytics
 * manager from bundled SDK params. It then hands the manager's distinct ID to AppsFlyer as
 * additional data, all before the parent's onCreate.
 */
package com.LandeRex.sakuraDemo;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.belsano.main.BELSANO;
import com.belsano.main.BELSANOApplication;
import com.s.track.shushu.SThinkingAnalyticsManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SakuraApp extends BELSANOApplication {
    private static final String TAG = "SakuraApp";

    @Override
    public void onCreate() {
        // Runs ahead of super.onCreate(), so analytics setup happens before BELSANOApplication's
        // own startup code.
        this.teInit();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void teInit() {
        // Without agreement consent nothing is initialized and no distinct ID is passed on.
        if (BELSANO.getInstance().isAgreeAgreement(this)) {
            JSONObject jsonObj = null;
            try {
                jsonObj = SakuraUtils.getInstance().getSDKParams(this);

                Log.i(TAG, "---------------SakuraUtils.getInstance().getSDKParams = " + jsonObj);

                // A missing, empty or unparsable params asset returns here, and a missing ta_appid
                // or ta_server_url key throws JSONException: either skips both init and setAdditionalData.
                if (jsonObj == null) {
                    return;
                }
                SThinkingAnalyticsManager.getInstance().init(this,
                        jsonObj.getString("ta_appid"),
                        jsonObj.getString("ta_server_url")
                );

                setAdditionalData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setAdditionalData() {
        HashMap<String, Object> data = new HashMap<>();
        // This must follow init, since the distinct ID is read from the manager just initialized.
        data.put("ta_distinct_id", SThinkingAnalyticsManager.getInstance().getDistinctID());
        AppsFlyerLib.getInstance().setAdditionalData(data);
    }

}
