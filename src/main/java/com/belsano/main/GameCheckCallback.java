/*
 * Handles the answer to the game configuration check. An answer that has a data object fills the
 * manager's settings and continues init; anything else is retried. On success the loading dialog
 * closes and the splash close is scheduled. Init then reports at once if the agreement is already
 * accepted, or else waits on the agreement flow through InitAgreeListener. On failure the same
 * request is posted again with this same callback until the count reaches the limit; then
 * INIT_FAILED is returned with the server's msg as the reason.
 */
package com.belsano.main;

import com.belsano.helper.NBResult;
import com.belsano.helper.utils.NBUtils;

import app.auth.ResultListener;
import dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

// 游戏配置检测（/game/check）回调：保存配置，闪屏延时关闭，失败时重试
class GameCheckCallback implements ResultListener {
    final BelsaNoManager manager;
    final NBResult result;

    GameCheckCallback(BelsaNoManager manager, NBResult result) {
        this.manager = manager;
        this.result = result;
    }

    @Override
    public void onSuccess(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        // A success answer without data is handled as a failure, so it also counts toward the
        // retry limit.
        if (data == null) {
            onFailure(response);
            return;
        }
        NBUtils.log("NB", "游戏配置检测:Success");
        LoadingDialog.getInstance().dismiss();
        manager.config = data;
        manager.enabled = data.optBoolean("enabled");
        // mode falls back to 1 when the key is missing.
        manager.mode = data.optInt("mode", 1);
        manager.tagX = data.optString("tag_x");
        manager.tagY = data.optString("tag_y");
        manager.loginConfig = data.optString("login_config");  // 登录方式配置（JSON数组字符串），ThirdPartyLoginDialog 读取
        manager.tagW = data.optString("tag_w");
        manager.channel = data.optString("channel");
        closeSplashLater();
        if (AgreementChecker.isAgreed(BelsaNoManager.activity)) {
            manager.reportInit();
            result.onResult(NBResult.INIT_START, NBResult.DEFAULT_RESULT);
        } else {
            NBAG.getInstance().init(BelsaNoManager.activity, new InitAgreeListener(this));
        }
    }

    @Override
    public void onFailure(JSONObject response) {
        NBUtils.log("NB", "游戏配置检测:Failed:" + response.toString());
        // Pre-increment: starting from 0 with a limit of 3, at most 3 requests go out, the first
        // plus two retries.
        if (++manager.retryCount < ConstNB.GAME_CHECK_MAX_FAILED_NUM) {
            BelsaNoCore.getInstance().postRequest(ConstNB.API_HOST + ConstNB.API_GAME_CHECK, BelsaNoCore.addCommonParams(new HashMap()), this);
            return;
        }
        LoadingDialog.getInstance().dismiss();
        closeSplashLater();
        manager.retryCount = 0;        // a later SDKInit checks again with its own retries
        manager.splashShown = false;   // and closes its own splash
        Map<String, String> map = new HashMap<>();
        map.put("reason", response.optString("msg"));
        result.onResult(NBResult.INIT_FAILED, map);
    }

    private void closeSplashLater() {
        // splashShown lets only one close task be scheduled, and the daemon timer does not keep
        // the process alive.
        if (!manager.splashShown) {
            manager.splashShown = true;
            new Timer(true).schedule(new SplashTimeoutTask(this), ConstSDK.SPLASH_DELAY_TIME);
        }
    }
}
