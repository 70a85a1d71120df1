/*
 * Handles the server reply to the account-cancel "undo" request sent from the delete-user prompt.
 * A reply with a "data" object closes the shared dialog and completes login with the uid and token
 * held by the DeleteUserCallback that created this object; any other reply takes the failure path,
 * which logs out and reopens third-party login.
 */
package com.belsano.main;

import com.belsano.ui.toast.ToastUtil;

import org.json.JSONObject;

import app.auth.ResultListener;

class DeleteAccountCallback implements ResultListener {
    final DeleteUserCallback outer;

    DeleteAccountCallback(DeleteUserCallback callback) {
        outer = callback;
    }

    @Override
    public void onSuccess(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            onFailure(json);
            return;
        }

        if (PassportManager.currentDialog.isShowing()) {
            PassportManager.currentDialog.dismiss();
        }

        PassportManager mgr = outer.manager;
        // getUidForPhone reads the key that savePhoneNumberMapping writes with the uid in the key
        // and the username as the value, so passing the uid here yields the saved username.
        String username = mgr.getUidForPhone(outer.uid);
        String uid = outer.uid;
        mgr.onLoginSuccess(username, uid, outer.token, outer.manager.getLoginType(uid), false);
    }

    @Override
    public void onFailure(JSONObject json) {

        String msg = json.optString("msg");
        if (!msg.equals("")) {
            ToastUtil.showShortToastCenter(msg);
        }
        if (PassportManager.currentDialog.isShowing()) {
            PassportManager.currentDialog.dismiss();
        }
        BELSANO.getInstance().logout();
        outer.manager.showLoginThirdView();
    }
}
