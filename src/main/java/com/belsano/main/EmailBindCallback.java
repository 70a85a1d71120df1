/*
 * Resumes a third-party login after the email-bind dialog closes, whatever isBindMode is, using
 * the username, uid, token and registration flag from the register-third reply and the provider of
 * the originating ThirdLoginCallback.
 */
package com.belsano.main;

class EmailBindCallback implements EmailLoginDialog.DismissListener {
    final ThirdLoginCallback outer;
    final String username;
    final String uid;
    final String token;
    final boolean isRegistered;

    EmailBindCallback(ThirdLoginCallback callback, String username, String uid, String token, boolean isRegistered) {
        outer = callback;
        this.username = username;
        this.uid = uid;
        this.token = token;
        this.isRegistered = isRegistered;
    }

    @Override
    public void onDismissed(boolean isBindMode) {
        outer.manager.onLoginSuccess(username, uid, token, outer.loginType.getProvider(), isRegistered);
    }
}
