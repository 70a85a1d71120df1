// Stand-in for nohttp's TimeoutError (com.yanzhenjie.nohttp, not served): the error a request or download fails with.
package com.yanzhenjie.nohttp.error;

public class TimeoutError extends Exception {
    public TimeoutError(String message) {
        super(message);
    }
}
