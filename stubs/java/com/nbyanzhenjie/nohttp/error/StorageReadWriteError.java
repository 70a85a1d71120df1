// Stand-in for nohttp's StorageReadWriteError (renamed com.nbyanzhenjie.nohttp, not served): the error a request or download fails with.
package com.nbyanzhenjie.nohttp.error;

public class StorageReadWriteError extends Exception {
    public StorageReadWriteError(String message) {
        super(message);
    }
}
