/*
 * Receives the storage permission result for an image save. On grant, it starts ImageSaver with
 * the SaveImageListener's activity and URL and reports through SaveResultCallback. On denial, it
 * either shows a failure toast or prompts the user to open permission settings.
 */
package com.belsano.main;

import app.image.ImageSaver;

import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.List;

class PermissionResultCallback implements PermissionHelper.PermissionCallback {
    final SaveImageListener saveListener;

    PermissionResultCallback(SaveImageListener saveListener) {
        this.saveListener = saveListener;
    }

    @Override
    public void onGranted2(List permissions, boolean allGranted) {
        ImageSaver.saveImage(saveListener.activity, saveListener.url, new SaveResultCallback(this));

    }

    @Override
    public void onDenied2(List permissions, boolean never) {
        // When never is true, the prompt's right button leads to the settings screen through
        // PermissionRationaleListener; otherwise only a failure toast is shown.
        if (never) {
            (new PromptDialog(this.saveListener.activity)).setPromptText(this.saveListener.activity.getString(R.string.nb_toast_save_failed_tip)).setLeftBtnText(this.saveListener.activity.getString(R.string.nb_cancel)).setRightBtnText(this.saveListener.activity.getString(R.string.nb_determine)).setViewWidth(230).setDialogClickListener(new PermissionRationaleListener(this, permissions)).show();
        } else {
            ToastUtil.showShortToastCenter(this.saveListener.activity.getString(R.string.nb_toast_save_failed));
        }

    }
}
