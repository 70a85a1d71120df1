/*
 * Passes the stored response to the outer SignedRequestCallback's onFailure, whichever of the
 * dialog's two buttons is pressed.
 */
package com.belsano.main;

import com.belsano.ui.dialog.PromptDialog;

import org.json.JSONObject;

class PromptFailCallback implements PromptDialog.onLister {

    final SignedRequestCallback outer;
    final JSONObject _resp;

    PromptFailCallback(SignedRequestCallback signedRequestCallback, JSONObject jsonObject) {
        this.outer = signedRequestCallback;
        this._resp = jsonObject;
    }

    @Override
    public void liftBtnCallback() {
        this.outer.callback.onFailure(_resp);

    }

    @Override
    public void rightBtnCallback() {
        this.outer.callback.onFailure(_resp);

    }
}
