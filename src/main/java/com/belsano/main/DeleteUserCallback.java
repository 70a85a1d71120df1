/*
 * Listens to the delete-user prompt shown for an account pending cancellation. The back press and
 * the left button both close the shared dialog, log out and reopen third-party login. The right
 * button posts uid, token and optype "undo" to the account-cancel endpoint, and
 * DeleteAccountCallback handles the reply.
 */
package com.belsano.main;

import com.belsano.ui.dialog.PromptDialog;

import java.util.HashMap;

class DeleteUserCallback implements PromptDialog.onLister {
    /**
     * Kept so DeleteAccountCallback can read the manager, uid and token when the reply arrives,
     * after this prompt has been dismissed.
     */
    final PassportManager manager;
    final String uid;
    final String token;

    DeleteUserCallback(PassportManager mgr, String uid, String token) {
        manager = mgr;
        this.uid = uid;
        this.token = token;
    }

    @Override
    public void backDismissCallback() {
        if (PassportManager.currentDialog.isShowing()) {
            PassportManager.currentDialog.dismiss();
        }
        BELSANO.getInstance().logout();
        manager.showLoginThirdView();
    }

    @Override
    public void liftBtnCallback() {
        if (PassportManager.currentDialog.isShowing()) {
            PassportManager.currentDialog.dismiss();
        }
        BELSANO.getInstance().logout();
        manager.showLoginThirdView();
    }

    @Override
    public void rightBtnCallback() {
        HashMap params = new HashMap();
        params.put("uid", uid);
        params.put("token", token);
        params.put("optype", "undo");
        String url = ApiHostBase.apiHost + "/passport/user/account-cancel";
        BelsaNoCore.getInstance().postRequest(url,
                BelsaNoCore.addCommonParams(params), new DeleteAccountCallback(this));
    }
}
