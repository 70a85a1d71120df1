// Stand-in for nohttp's StorageSpaceNotEnoughError (com.yanzhenjie.nohttp, not served): the error a request or download fails with.
package com.yanzhenjie.nohttp.error;

public class StorageSpaceNotEnoughError extends Exception {
    public StorageSpaceNotEnoughError(String message) {
        super(message);
    }
}
