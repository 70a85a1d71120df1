/*
 * Timer task run on the Timer's thread that closes the manager's splash dialog if it is still
 * showing. It does nothing when the splash was never created or is already dismissed.
 */
package com.belsano.main;

import android.app.Dialog;

import com.belsano.helper.utils.NBUtils;

import java.util.TimerTask;

// 闪屏延时后自动关闭
class SplashTimeoutTask extends TimerTask {
    final GameCheckCallback callback;
    SplashTimeoutTask(GameCheckCallback callback) {
        this.callback = callback;
    }
    @Override
    public void run() {
        if (callback.manager.splashDialog != null && callback.manager.splashDialog.isShowing()) {
            NBUtils.log("NB", "闪屏延时自动关闭");
            callback.manager.splashDialog.dismiss();
        }
    }
}
