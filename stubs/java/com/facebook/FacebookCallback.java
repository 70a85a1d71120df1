// Stand-in for the Facebook SDK's FacebookCallback (not served here): the outcome of a login request.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
