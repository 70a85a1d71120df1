package com.belsano.main;

import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.CaptchaHelper;
import app.auth.ResultListener;

/**
 * Answer of BelsaNoCore.postRequest, a JSON object {"code", "msg", "data"}. Code 200 goes to
 * onSuccess. Any other code goes to onFailure, except when its data asks for a captcha
 * ("captcha": the verification's first-step JSON; CaptchaVerifyCallback posts the request again
 * with the result) or carries a prompt ("prompt": a text shown before onFailure). A network
 * failure or an answer that is not JSON goes to onFailure as {"code": HTTP code, "msg": error},
 * without data.
 */
class SignedRequestCallback implements OnResponseListener<String> {
    final BelsaNoCore core;
    final ResultListener callback;
    final Map params;
    final String url;

    SignedRequestCallback(BelsaNoCore core, ResultListener callback, Map params, String url) {
        this.core = core;
        this.callback = callback;
        this.params = params;
        this.url = url;
    }

    @Override
    public void onStart(int what) {
        NBUtils.log("NB", "请求开始:" + url);
    }

    @Override
    public void onSucceed(int what, Response<String> response) {
        JSONObject json;
        try {
            json = new JSONObject(response.get());
        } catch (Exception e) {
            callback.onFailure(errorJson(response.responseCode(), e));
            return;
        }
        NBUtils.log("NB", "请求返回:" + url + ":" + json);
        if (json.optInt("code") == 200) {
            callback.onSuccess(json);
            return;
        }
        JSONObject data = json.optJSONObject("data");
        JSONObject captcha = data == null ? null : data.optJSONObject("captcha");
        String prompt = data == null ? "" : data.optString("prompt");
        if (captcha != null) {
            CaptchaHelper.verify(BelsaNoManager.activity, captcha, new CaptchaVerifyCallback(this, json));
        } else if (!prompt.isEmpty()) {
            new PromptDialog(BelsaNoManager.activity).setPromptText(prompt)
                    .setRightBtnText(BelsaNoManager.activity.getString(R.string.nb_dialog_ok)).setViewWidth(290)
                    .setDialogClickListener(new PromptFailCallback(this, json)).show();
        } else {
            callback.onFailure(json);
        }
    }

    @Override
    public void onFailed(int what, Response<String> response) {
        callback.onFailure(errorJson(response.responseCode(), response.getException()));
    }

    @Override
    public void onFinish(int what) {
        NBUtils.log("NB", "请求结束:" + url);
    }

    private static JSONObject errorJson(int code, Exception e) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", String.valueOf(e));
        } catch (JSONException ignored) {
        }
        return json;
    }
}
