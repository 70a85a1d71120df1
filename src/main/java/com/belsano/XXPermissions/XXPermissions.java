/*
 * Collects permission names through a chained builder; request then adds a fragment with no view
 * to the activity and asks the system through it. The answer arrives in that fragment's
 * onRequestPermissionsResult. That method removes the fragment, splits the results into granted
 * and denied lists, and reports them to the callback the fragment holds.
 */
package com.belsano.XXPermissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请：通过挂在 Activity 上的无界面 Fragment 发起申请并接收结果。
 */
public final class XXPermissions {
    /**
     * The fragment ignores results that carry any other request code.
     */
    private static final int REQUEST_CODE = 1025;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // 打开应用详情设置页，让用户手动授予
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        // The fragment keeps the builder's own list, which is reported as-is when the request is
        // interrupted.
        fragment.requested = permissions;
        // The fragment is committed synchronously so that it is attached before
        // requestPermissions, which needs an attached fragment.
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitNowAllowingStateLoss();
        fragment.requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
    }

    public static final class RequestFragment extends Fragment {
        private OnPermissionCallback callback;
        private List<String> requested;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            // The activity is read before the removal is committed, for the rationale checks
            // below.
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback == null) {
                return; // 进程被回收后重建的 Fragment 没有回调
            }
            if (permissions.length == 0) {
                callback.onDenied(requested, false); // 申请被中断，按取消处理
                return;
            }
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            // Becomes true if any denied permission no longer needs a rationale, so one permanent
            // denial marks the whole denied list.
            boolean never = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                    // 拒绝后不再需要解释说明，即勾选了“不再询问”
                    never |= !activity.shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            if (!granted.isEmpty()) {
                // Both callbacks can fire for one request: granting CAMERA but denying
                // RECORD_AUDIO gives onGranted([CAMERA], false) and then onDenied([RECORD_AUDIO],
                // never).
                callback.onGranted(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                callback.onDenied(denied, never);
            }
        }
    }
}
