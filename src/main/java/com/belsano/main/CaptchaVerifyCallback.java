/*
 * Resends a request once a captcha check completes. On success it copies three verification values
 * from the JSON result into the outer callback's params. It then re-signs them through
 * addCommonParams with isResign true and posts again with the same core, url and callback. On
 * failure it passes the stored original response to the caller's onFailure.
 */
package com.belsano.main;

import android.os.Bundle;

import com.belsano.helper.utils.NBUtils;

import app.auth.CaptchaHelper;

import org.json.JSONObject;

class CaptchaVerifyCallback implements CaptchaHelper.CaptchaCallback {

    final SignedRequestCallback outer;
    final JSONObject _resp;

    CaptchaVerifyCallback(SignedRequestCallback signedRequestCallback, JSONObject jsonObject) {
        this.outer = signedRequestCallback;
        this._resp = jsonObject;
    }

    @Override
    public void onSuccess(String result) {
        NBUtils.log("","VerificationInterface onSuccess:" + result);
        Bundle signedData = NBUtils.parseJsonStringBundle(result);
        this.outer.params.put("captcha_challenge", signedData.getString("geetest_challenge"));
        this.outer.params.put("captcha_seccode", signedData.getString("geetest_seccode"));
        this.outer.params.put("captcha_validate", signedData.getString("geetest_validate"));
        this.outer.core.postRequest(outer.url, BelsaNoCore.addCommonParams(this.outer.params,true), this.outer.callback);

    }

    @Override
    public void onFailure(String failureMsg) {
        this.outer.callback.onFailure(_resp);

    }
}
