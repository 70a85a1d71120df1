// Stand-in for nohttp's NetworkError (com.yanzhenjie.nohttp, not served): the error a request or download fails with.
package com.yanzhenjie.nohttp.error;

public class NetworkError extends Exception {
    public NetworkError(String message) {
        super(message);
    }
}
