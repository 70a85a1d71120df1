// Stand-in for nohttp's ServerError (com.yanzhenjie.nohttp, not served): the error a request or download fails with.
package com.yanzhenjie.nohttp.error;

public class ServerError extends Exception {
    public ServerError(String message) {
        super(message);
    }
}
