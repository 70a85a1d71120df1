/*
 * Shows the user-agreement dialog once init has given it an activity and a listener. When the user
 * agrees, it saves that choice through AgreementChecker and then calls the listener. On a
 * configuration change, a dialog that is showing is torn down and rebuilt so it matches the new
 * configuration. One shared instance carries this state.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.res.Configuration;

public class NBAG {
    private Activity activity;
    private onLister listener;
    private AgreementDialog dialog;
    private static NBAG instance;

    /**
     * Acts only while a dialog is visible. Dismissing and nulling the old one first stops two
     * dialogs from stacking.
     */
    protected void handleConfigChange(Configuration newConfig) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss(); // 先关闭旧的对话框
            dialog = null;
            showAgreementDialog(); // 重新展示
        }
    }
    /**
     * Must run before showAgreementDialog, because that method builds the dialog on the stored
     * activity and listener.
     */
    protected void init(Activity activity, onLister listener) {
        this.activity = activity;
        this.listener = listener;
        showAgreementDialog();
    }


    private NBAG() {
    }

    /**
     * The method is already synchronized, so the inner check runs under the same lock.
     */
    public static synchronized NBAG getInstance() {
        if (instance == null) {
            synchronized (NBAG.class) {
                if (instance == null) {
                    instance = new NBAG();
                }
            }
        }
        return instance;
    }
    protected void showAgreementDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // The agreement is saved before the listener runs, so the callback already sees the agreed
        // state.
        dialog = new AgreementDialog(activity).setListener(new AgreementDialog.AgreeListener() {
            @Override
            public void onAgree() {
                AgreementChecker.setAgreed(activity, true);
                if (listener != null) listener.agreeCallback();
            }
        });
        dialog.show();
    }

    /**
     * Both methods have empty defaults, so implementers override only the ones they need.
     */
    public interface onLister {
        default void agreeCallback() {}
        default void refuseCallback() {};
    }
}
