// Stand-in for nohttp's OnResponseListener (com.yanzhenjie.nohttp, not served): the callbacks of a
// RequestQueue request, all on the main thread.
package com.yanzhenjie.nohttp.rest;

public interface OnResponseListener<T> {
    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
