// Stand-in for the Geetest captcha SDK's GT3Listener (not served here): the events of a verification.
package com.geetest.sdk;

public interface GT3Listener {
    void onReceiveCaptchaCode(int code);

    void onDialogReady(String duration);

    void onDialogResult(String result);

    void onStatistics(String statistics);

    void onClosed(int num);

    void onSuccess(String result);

    void onFailed(GT3ErrorBean errorBean);

    void onButtonClick();
}
