// Stand-in for the AppsFlyer SDK's AppsFlyerRequestListener (not served here): the outcome of sending the launch.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String description);
}
