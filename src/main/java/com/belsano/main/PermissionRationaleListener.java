/*
 * Right-button listener for the prompt shown after a permanent denial. It opens the permission
 * settings screen for the denied permissions, using the activity reached through the
 * SaveImageListener.
 */
package com.belsano.main;

import com.belsano.XXPermissions.XXPermissions;
import com.belsano.ui.dialog.PromptDialog;

import java.util.List;

class PermissionRationaleListener implements PromptDialog.onLister {
    final PermissionResultCallback permissionCallback;
    final List permissions;

    PermissionRationaleListener(PermissionResultCallback permissionCallback, List permissions) {
        this.permissionCallback = permissionCallback;
        this.permissions = permissions;
    }

    @Override
    public void rightBtnCallback() {
        XXPermissions.startPermissionActivity(this.permissionCallback.saveListener.activity, this.permissions);
    }
}
