/*
 * Right-button listener of the save-image prompt. It holds the view, activity and image URL for
 * the rest of the chain and requests storage permission with a PermissionResultCallback.
 */
package com.belsano.main;

import android.app.Activity;

import com.belsano.ui.dialog.PromptDialog;

class SaveImageListener implements PromptDialog.onLister {
    final NBWebView webView;
    final Activity activity;
    final String url;

    SaveImageListener(NBWebView webView, Activity activity, String url) {
        this.webView = webView;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void rightBtnCallback() {
        (new PermissionHelper(this.activity, new PermissionResultCallback(this))).requestStoragePermission();
    }
}
