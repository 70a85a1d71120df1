// Stand-in for nohttp's URLError (renamed com.nbyanzhenjie.nohttp, not served): the error a request or download fails with.
package com.nbyanzhenjie.nohttp.error;

public class URLError extends Exception {
    public URLError(String message) {
        super(message);
    }
}
