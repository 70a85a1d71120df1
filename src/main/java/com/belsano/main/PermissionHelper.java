/*
 * Runs two permission flows for an Activity and reports each outcome through the
 * PermissionCallback given to the constructor. checkNotificationPermission acts only on API 33 and
 * above and only until a flag in the permission_status preferences is set. Each of its paths ends
 * in onFinish, either directly or after the rationale dialog or the XXPermissions request.
 * requestStoragePermission shows an explanation dialog when write-storage is not granted and
 * reports through onGranted2 or onDenied2. The callback may be null, and every call site checks
 * for that.
 */
package com.belsano.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.belsano.XXPermissions.OnPermissionCallback;
import com.belsano.XXPermissions.XXPermissions;
import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;

import java.util.List;

public class PermissionHelper {

    private final PermissionCallback callback;
    private Activity activity;
    private String message;
    private String title;
    private String leftBtnText;
    private String rightBtnText;


    /**
     * Every method has an empty default, so implementers override only what their flow calls: the
     * notification flow uses only onFinish, and the storage flow uses onGranted2 and onDenied2.
     */
    public interface PermissionCallback {
        default void onFinish() { };
        default void onGranted2(List<String> permissions, boolean allGranted){};
        default void onDenied2(List<String> permissions, boolean neverAsk){};
    }

    /**
     * If the permission is already granted it finishes at once. Exceptions thrown while starting
     * the request are swallowed and still end in onFinish, so the caller always goes on.
     */
    private void requestNotificationPermission() {
        if (!XXPermissions.isGranted(activity,Manifest.permission.POST_NOTIFICATIONS)){
            try {
                XXPermissions.with(activity)
                        .permission(Manifest.permission.POST_NOTIFICATIONS)
                        .request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                Log.d("NBPermission", all ? "所有权限已获取" : "");

                                if (callback != null) callback.onFinish();
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                // Runs the library's default denial handling before reporting; the
                                // caller hears only onFinish, whatever the denial type.
                                OnPermissionCallback.super.onDenied(permissions, never);
                                if (never) {
                                    // 用户永久拒绝权限，需要手动授予
                                    Log.d("NBPermission", "权限申请被永久拒绝，需要手动授予权限");

                                }
                                if (callback != null) callback.onFinish();
                            }
                        });
            } catch (Exception e) {
                // 捕获可能的异常
                if (callback != null) callback.onFinish();
            }
        }else{
            if (callback != null) callback.onFinish();
        }
    }
    /**
     * Refusing ends the flow with onFinish without any system request. Allowing goes on to
     * requestNotificationPermission, which also ends in onFinish.
     */
    private void showNotificationRationale() {
        // 显示权限说明，提示用户需要授予通知权限
        PromptDialog dialog = new PromptDialog(activity)
                .setPromptText(activity.getString(R.string.nb_permission_post_notifications_tip))
                .setLeftBtnText(activity.getString(R.string.nb_refused))
                .setRightBtnText(activity.getString(R.string.nb_allow))
                .setViewWidth(300)
                .setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void liftBtnCallback() {
                        if (callback != null) callback.onFinish();
                    }

                    @Override
                    public void rightBtnCallback() {
                        requestNotificationPermission();
                    }
                });
        dialog.show();
    }
    /**
     * On versions below TIRAMISU (API 33), or once the flag is set, it finishes immediately.
     * Otherwise it either finishes at once (already granted), shows the rationale dialog or
     * requests directly.
     */
    protected void checkNotificationPermission() {
        boolean isPermissionRequested;
        SharedPreferences sharedPreferences =
                activity.getSharedPreferences("permission_status", Context.MODE_PRIVATE);
        isPermissionRequested = sharedPreferences.getBoolean("is_permission_requested",
                false);
        // 如果权限尚未被请求
        if (!isPermissionRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 检查是否已获取权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                if (callback != null) callback.onFinish();
            } else {
                // 判断是否需要展示权限解释
                if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // 显示权限说明，提示用户需要授予通知权限
                    showNotificationRationale();
                } else {
                    // 直接请求权限
                    requestNotificationPermission();
                }
            }
            // 标记权限已经被请求过
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("is_permission_requested", true);
            editor.apply();
        } else {

            if (callback != null) callback.onFinish();
        }
    }
    public PermissionHelper(Activity activity, PermissionCallback callback) {
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * 动态申请权限
     */
    protected void requestStoragePermission() {
        title = activity.getString(R.string.nb_permission_request_title);
        message = activity.getString(R.string.nb_storage_permission);
        leftBtnText = activity.getString(R.string.nb_refused);
        rightBtnText = activity.getString(R.string.nb_authorize);

        // An existing grant is reported with a null list and true, and the refuse button below
        // passes null and false, so implementers must accept a null permissions list.
        if (XXPermissions.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            if(callback != null) callback.onGranted2(null, true);
        }else{
            PromptDialog dialog = new PromptDialog(activity)
                    .setTitleText(title)
                    .setPromptText(message)
                    .setLeftBtnText(leftBtnText)
                    .setRightBtnText(rightBtnText)
                    .setViewWidth(230)
                    .setDialogClickListener(new PromptDialog.onLister() {
                        @Override
                        public void liftBtnCallback() {
                            if (callback != null) callback.onDenied2(null, false);
                        }
                        @Override
                        public void rightBtnCallback() {
                            // The system request starts only after the user taps the authorize
                            // button.
                            XXPermissions.with(activity)
                                    .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .request(new OnPermissionCallback() {
                                        @Override
                                        public void onGranted(List<String> permissions, boolean all) {
                                            Log.d("NBPermission", all ? "所有权限已获取" : "");
                                            if (callback != null) callback.onGranted2(permissions, all);

                                        }
                                        @Override
                                        public void onDenied(List<String> permissions, boolean never) {
                                            OnPermissionCallback.super.onDenied(permissions, never);
                                            if (never) {
                                                // 用户永久拒绝权限，需要手动授予
                                                Log.d("NBPermission", "权限申请被永久拒绝，需要手动授予权限");
                                            }
                                            // never is passed through unchanged, so the caller can
                                            // tell a permanent denial from a one-time one.
                                            if (callback != null) callback.onDenied2(permissions, never);
                                        }
                                    });

                        }
                    });
            dialog.show();
        }
    }

}
