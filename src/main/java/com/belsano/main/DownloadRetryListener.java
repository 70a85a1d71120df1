package com.belsano.main;

import com.belsano.ui.dialog.PromptDialog;

/**
 * Buttons of the failed APK download prompt: left exits the game, right downloads the same file
 * again with the same listener, which shows the progress dialog again on start.
 */
class DownloadRetryListener implements PromptDialog.onLister {
    final ApkDownloadListener outer;

    DownloadRetryListener(ApkDownloadListener listener) {
        outer = listener;
    }

    @Override
    public void liftBtnCallback() {
        BelsaNoManager.activity.finish();
        System.exit(0);
    }

    @Override
    public void rightBtnCallback() {
        BelsaNoCore.getInstance().download(outer.url, outer.saveDir, outer.apkName, outer, false);
    }
}
