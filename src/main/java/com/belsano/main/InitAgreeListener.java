/*
 * Agreement callback that, once the user accepts, posts the device-start event through the
 * game-check callback's manager and reports INIT_START to its result.
 */
package com.belsano.main;

import com.belsano.helper.NBResult;

class InitAgreeListener implements NBAG.onLister {
    final GameCheckCallback callback;
    InitAgreeListener(GameCheckCallback callback) {
        this.callback = callback;
    }
    @Override
    public void agreeCallback() {
        callback.manager.reportInit();
        callback.result.onResult(NBResult.INIT_START, NBResult.DEFAULT_RESULT);
    }
}
