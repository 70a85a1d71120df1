/*
 * Reports the outcome of ImageSaver.saveImage as a centred toast. It uses the activity reached
 * through PermissionResultCallback and SaveImageListener, and does not show the failure message
 * text to the user.
 */
package com.belsano.main;

import app.image.ImageSaver;

import com.belsano.manifest.R;
import com.belsano.ui.toast.ToastUtil;

class SaveResultCallback implements ImageSaver.ImageCallback {
    final PermissionResultCallback permissionCallback;

    SaveResultCallback(PermissionResultCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    @Override
    public void onSuccess() {
        ToastUtil.showShortToastCenter(this.permissionCallback.saveListener.activity.getString(R.string.nb_toast_save_success));
    }

    @Override
    public void onFailure(String message) {
        ToastUtil.showShortToastCenter(this.permissionCallback.saveListener.activity.getString(R.string.nb_toast_save_failed));
    }
}
