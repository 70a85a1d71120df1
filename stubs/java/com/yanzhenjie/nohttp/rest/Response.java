// Stand-in for nohttp's Response (com.yanzhenjie.nohttp, not served): the parsed body, HTTP status and
// error of a request.
package com.yanzhenjie.nohttp.rest;

public class Response<T> {
    private final T result;
    private final int responseCode;
    private final Exception exception;

    public Response(T result, int responseCode, Exception exception) {
        this.result = result;
        this.responseCode = responseCode;
        this.exception = exception;
    }

    public T get() {
        return result;
    }

    public int responseCode() {
        return responseCode;
    }

    public boolean isSucceed() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }
}
