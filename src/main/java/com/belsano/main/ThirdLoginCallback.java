/*
 * Handles the register-third reply for a third-party login or bind. A reply without a "data"
 * object goes to onFailure, and a missing code reads as 999, so its message is toasted as an
 * error. For code 200 the branches are tried in order: a pending bind ends in onLoginFinished, a
 * delayed cancellation opens the delete-user prompt, an email-bind flag opens the email dialog,
 * and any other reply completes the login.
 */
package com.belsano.main;

import com.belsano.helper.NBResult;
import com.belsano.ui.toast.ToastUtil;

import org.json.JSONObject;

import app.auth.LoginType;
import app.auth.ResultListener;

class ThirdLoginCallback implements ResultListener {
    final PassportManager manager;
    final LoginType loginType;

    ThirdLoginCallback(PassportManager manager, LoginType loginType) {
        this.manager = manager;
        this.loginType = loginType;
    }

    @Override
    public void onSuccess(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            onFailure(json);
            return;
        }
        int code = json.optInt("code", 999);
        String msg = json.optString("msg");
        String username = data.optString("username");
        String token = data.optString("token");
        String uid = data.optString("uid");
        int userDelayCanceled = data.optInt("user_delay_canceled");
        int emailBind = data.optInt("email_bind");
        // Registered means the reply carries a non-empty password field; the value is passed on as
        // isReg.
        boolean isRegistered = !data.optString("password").isEmpty();
        if (code == 200) {
            if (manager.thirdLoginPending) {
                if (!msg.equals("")) {
                    ToastUtil.showShortToastCenter(msg);
                }
                manager.onLoginFinished(loginType.getProvider());
                return;
            }

            if (userDelayCanceled == 1) {
                manager.showDeleteUserDialog(uid, token);
                return;
            }
            if (emailBind == 1) {
                manager.showLoginEmailBind(uid, token, new EmailBindCallback(this, username, uid, token, isRegistered));
                return;
            }
            manager.onLoginSuccess(username, uid, token, loginType.getProvider(), isRegistered);
        } else {
            ToastUtil.showShortToastCenter(msg);
        }
    }

    @Override
    public void onFailure(JSONObject json) {
        String msg = json.optString("msg");
        // During a bind with a non-empty message, only the toast is shown and the session stays.
        // Otherwise the message is toasted unless the code is 889, and the user is logged out and
        // sent back to login. Both paths clear the bind flag and report LOGIN_FAILED.
        if (manager.thirdLoginPending && !msg.equals("")) {
            ToastUtil.showShortToastCenter(msg);
        } else {
            if (json.optInt("code") != 889) {
                ToastUtil.showShortToastCenter(msg);
            }
            BELSANO.getInstance().logout();
            manager.showLoginThirdView();
        }

        manager.thirdLoginPending = false;
        PassportManager.result.onResult(NBResult.LOGIN_FAILED, NBResult.DEFAULT_RESULT);
    }
}
