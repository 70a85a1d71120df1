// Stand-in for the Geetest captcha SDK's GT3GeetestUtils (not served here): a verification that passes; it answers
// the challenge of the API1 JSON with a made validate and seccode, on the main looper. Its dialog cannot show on
// an activity that is destroyed: that verification fails.
package com.geetest.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class GT3GeetestUtils {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GT3ConfigBean configBean;
    private boolean dialogShowing;

    public GT3GeetestUtils(Context context) {
        this.context = context;
    }

    public void init(GT3ConfigBean configBean) {
        this.configBean = configBean;
    }

    public void startCustomFlow() {
        dialogShowing = true;
        configBean.listener.onButtonClick();
    }

    public void getGeetest() {
        String challenge = configBean.api1Json == null ? "" : configBean.api1Json.optString("challenge");
        System.out.println("GT3GeetestUtils getGeetest " + context.getClass().getSimpleName() + " " + challenge);
        mainHandler.post(() -> {
            if (!dialogShowing) {
                return;
            }
            if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                configBean.listener.onFailed(new GT3ErrorBean("-2", "the captcha dialog's activity is destroyed"));
                return;
            }
            if (challenge.isEmpty()) {
                configBean.listener.onFailed(new GT3ErrorBean("-1", "API1 JSON without challenge"));
                return;
            }
            configBean.listener.onDialogReady("0");
            String validate = UUID.randomUUID().toString().replace("-", "");
            JSONObject result = new JSONObject();
            try {
                result.put("geetest_challenge", challenge);
                result.put("geetest_validate", validate);
                result.put("geetest_seccode", validate + "|jordan");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            configBean.listener.onDialogResult(result.toString());
        });
    }

    public void dismissGeetestDialog() {
        dialogShowing = false;
    }
}
