// Stand-in for nohttp's TimeoutError (renamed com.nbyanzhenjie.nohttp, not served): the error a request or download fails with.
package com.nbyanzhenjie.nohttp.error;

public class TimeoutError extends Exception {
    public TimeoutError(String message) {
        super(message);
    }
}
