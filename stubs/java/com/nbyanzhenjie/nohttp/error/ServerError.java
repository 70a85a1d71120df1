// Stand-in for nohttp's ServerError (renamed com.nbyanzhenjie.nohttp, not served): the error a request or download fails with.
package com.nbyanzhenjie.nohttp.error;

public class ServerError extends Exception {
    public ServerError(String message) {
        super(message);
    }
}
