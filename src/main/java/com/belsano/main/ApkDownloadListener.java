/*
 * Receives NoHttp download callbacks for an in-app APK update and mirrors them on the progress
 * HUD. Start and progress update the bar. An error closes the bar and offers a retry dialog whose
 * clicks go to DownloadRetryListener, which is given this listener. A finished download opens the
 * saved APK, finishes the activity and ends the process. All strings and dialogs use the activity
 * held statically by BelsaNoManager.
 */
package com.belsano.main;

import android.content.Context;

import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.progress.kaopiz.kprogresshud.KProgressHUD;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.error.NetworkError;
import com.yanzhenjie.nohttp.error.ServerError;
import com.yanzhenjie.nohttp.error.StorageReadWriteError;
import com.yanzhenjie.nohttp.error.StorageSpaceNotEnoughError;
import com.yanzhenjie.nohttp.error.TimeoutError;
import com.yanzhenjie.nohttp.error.URLError;
import com.yanzhenjie.nohttp.error.UnKnownHostError;

class ApkDownloadListener implements DownloadListener {
    /**
     * The download parameters sit in package-visible final fields, so the retry listener, which
     * receives this object, can reach them.
     */
    final BelsaNoManager manager;
    final KProgressHUD progressHud;
    final String url;
    final String version;
    final String saveDir;
    final String apkName;
    ApkDownloadListener(BelsaNoManager manager, KProgressHUD progressHud, String url, String version, String saveDir, String apkName) {
        this.manager = manager;
        this.progressHud = progressHud;
        this.url = url;
        this.version = version;
        this.saveDir = saveDir;
        this.apkName = apkName;
    }
    public void onDownloadError(int what, Exception exception) {
        progressHud.dismiss();
        // Starts with the unknown text, and the first matching error class in the chain below
        // replaces it. For example, a TimeoutError shows the timeout text in parentheses under the
        // retry prompt.
        String type = BelsaNoManager.activity.getString(R.string.nb_download_unknown);
        if (exception instanceof NetworkError) {
            type = BelsaNoManager.activity.getString(R.string.nb_download_network_error);
        } else if (exception instanceof ServerError) {
            type = BelsaNoManager.activity.getString(R.string.nb_download_server_error);
        } else if (exception instanceof StorageReadWriteError) {
            type = BelsaNoManager.activity.getString(R.string.nb_download_storage_permission_error);
        } else if (exception instanceof StorageSpaceNotEnoughError) {
            type = BelsaNoManager.activity.getString(R.string.nb_download_storage_space_error);
        } else if (exception instanceof TimeoutError) {
            type = BelsaNoManager.activity.getString(R.string.nb_download_timeout_error);
        } else if (exception instanceof UnKnownHostError) {
            type = BelsaNoManager.activity.getString(R.string.nb_download_host_error);
        } else if (exception instanceof URLError) {
            type = BelsaNoManager.activity.getString(R.string.nb_download_url_error);
        }
        new PromptDialog(BelsaNoManager.activity).setTitleText(BelsaNoManager.activity.getString(R.string.nb_dialog_title_download_error))
                .setPromptText(BelsaNoManager.activity.getString(R.string.nb_dialog_prompt_retry) + "\n(" + type + ")")
                .setLeftBtnText(BelsaNoManager.activity.getString(R.string.nb_dialog_cancel_exit))
                .setRightBtnText(BelsaNoManager.activity.getString(R.string.nb_dialog_determine_retry_download))
                .setViewWidth(290)
                .setDialogClickListener(new DownloadRetryListener(this)).show();
    }

    public void onProgress(int what, int progress, long fileCount, long speed) {
        // progress is a percentage, which matches the HUD maximum of 100 set in downloadApk.
        progressHud.setLabel(BelsaNoManager.activity.getString(R.string.nb_download_progress) + progress + "%");
        progressHud.setProgress(progress);
    }

    public void onStart(int what, boolean isResume, long beforeLength, Headers responseHeaders, long allCount) {
        progressHud.setLabel(isResume ? BelsaNoManager.activity.getString(R.string.nb_restoring_download) :
                BelsaNoManager.activity.getString(R.string.nb_starting_download));
        // allCount is divided by 1024 as a long and then by 1024f, giving megabytes with a
        // fraction; for example 5767168 bytes becomes 5632 and then 5.5.
        progressHud.setDetailsLabel(String.format(BelsaNoManager.activity.getString(R.string.nb_package_size), allCount / 1024 / 1024f));
        progressHud.show();
    }

    public void onFinish(int what, String filePath) {
        progressHud.dismiss();
        // Opens the file at saveDir plus apkName, the same path handed to the downloader. It then
        // finishes the activity and calls System.exit(0), so nothing of the app runs after the
        // installer is launched.
        NBUtils.openApk(BelsaNoManager.activity, saveDir + apkName);
        BelsaNoManager.activity.finish();
        System.exit(0);
    }

    public void onCancel(int what) {
        // Cancelling only closes the HUD; no dialog is shown and no further step follows.
        progressHud.dismiss();
    }
}
