// Stand-in for nohttp's StorageSpaceNotEnoughError (renamed com.nbyanzhenjie.nohttp, not served): the error a request or download fails with.
package com.nbyanzhenjie.nohttp.error;

public class StorageSpaceNotEnoughError extends Exception {
    public StorageSpaceNotEnoughError(String message) {
        super(message);
    }
}
