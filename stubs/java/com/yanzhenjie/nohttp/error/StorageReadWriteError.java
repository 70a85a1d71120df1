// Stand-in for nohttp's StorageReadWriteError (com.yanzhenjie.nohttp, not served): the error a request or download fails with.
package com.yanzhenjie.nohttp.error;

public class StorageReadWriteError extends Exception {
    public StorageReadWriteError(String message) {
        super(message);
    }
}
