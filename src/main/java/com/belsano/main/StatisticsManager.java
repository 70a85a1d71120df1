/*
 * Reports app events to AppsFlyer through static protected wrappers that forward to private
 * helpers. Either initAppsFlyer or startAppsFlyer sets the shared appsFlyerReady flag once the dev
 * key is non-empty and the SDK call returns. The purchase, login and registration events are sent
 * only after that and are skipped quietly before. trackEventLogged, trackResume and trackOnPause
 * only write a log line. Each AppsFlyer call sits in a try block, so exceptions are logged and
 * never reach callers.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.belsano.helper.utils.NBUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class StatisticsManager {

    private static final String TAG = "NBStatisticsManager";

    /**
     * Starts false and is never cleared, so events sent before init or start are dropped.
     */
    private static boolean appsFlyerReady;

    protected static void trackEventLogged(String source, String action,
                                           String label) {
        trackEventNoop(source, action, label);
    }

    protected static void initAppsFlyer(Context context) {
        initAppsFlyerSdk(context);
    }

    protected static void trackResume() {
        trackOnResumeDone();
    }

    protected static void trackRegistration() {
        sendRegistrationEvent();
    }

    protected static void startAppsFlyer(Context context) {
        startAppsFlyerSdk(context);
    }

    protected static void trackOnPause() {
        trackOnPauseDone();
    }

    private static void initAppsFlyerSdk(Context context) {
        try {
            // An empty dev key skips init and leaves appsFlyerReady unchanged.
            if (!ConstSDK.AF_DEV_KEY.equals("")) {
                AppsFlyerLib.getInstance().setDebugLog(NBUtils.isApkInDebug(context));
                // The context argument only decides debug logging; init itself receives the
                // application context and a null conversion listener.
                AppsFlyerLib.getInstance().init(ConstSDK.AF_DEV_KEY, null, BELSANOApplication.getAppContext());

                Log.d(TAG, "AppsFlyer 初始化OK");
                appsFlyerReady = true;
            } else {
                Log.d(TAG, "AppsFlyer 初始化错误，参数为空");
            }

        } catch (Exception e) {
            Log.d(TAG, "AppsFlyer 初始化异常：" + e);
        }
    }

    private static void startAppsFlyerSdk(Context context) {
        try {
            if (!ConstSDK.AF_DEV_KEY.isEmpty()) {
                // Stores the device id in ConstSDK.UDID and uses the same value as the AppsFlyer
                // customer user id. The cast needs an Activity; any other context throws, and the
                // catch logs it.
                ConstSDK.UDID = NBUtils.getSPUuid(context);
                AppsFlyerLib.getInstance().setCustomerUserId(ConstSDK.UDID);

                AppsFlyerLib.getInstance().start((Activity) context, ConstSDK.AF_DEV_KEY, new AppsFlyerRequestListener() {
                    @Override
                    public void onError(int i, String s) {
                        Log.d(TAG, "AppsFlyer Launch failed to be sent:\nError code: " + i + "\n"
                                + "Error description: " + s);
                    }

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "AppsFlyer Launch sent successfully, got 200 response code from server");
                    }
                });

                Log.d(TAG, "AppsFlyer Start OK");
                // Set as soon as start returns, before the listener reports back; onError does not
                // clear it.
                appsFlyerReady = true;
            } else {
                Log.d(TAG, "AppsFlyer Start 错误，参数为空");
            }
        } catch (Exception e) {
            Log.d(TAG, "AppsFlyer Start 异常");
        }
    }

    protected static void trackLogin() {
        sendLoginEvent();
    }

    /**
     * The three arguments are ignored.
     */
    private static void trackEventNoop(String source, String action,
                                       String label) {
        Log.d(TAG, "数据统计");

    }

    protected static void trackPurchase(String amount, String orderId) {
        sendPurchaseEvent(amount, orderId);
    }

    private static void sendPurchaseEvent(String amount, String orderId) {
        try {
            if (appsFlyerReady) {
                Map<String, Object> valueMap = new HashMap<>();
                // Revenue is passed as the string given, the currency is fixed to USD and orderId
                // goes in as the content id.
                valueMap.put("af_revenue", amount);
                valueMap.put("af_content_id", orderId);
                valueMap.put("af_currency", "USD");
                AppsFlyerLib.getInstance().logEvent(BELSANOApplication.getAppContext(), "af_purchase", valueMap);

                Log.d(TAG, "AppsFlyer 支付统计OK");
            }
        } catch (Exception e) {
            Log.d(TAG, "AppsFlyer 支付统计异常");
        }
    }

    /**
     * Login and registration events carry no values map.
     */
    private static void sendLoginEvent() {
        try {
            if (appsFlyerReady) {
                AppsFlyerLib.getInstance().logEvent(BELSANOApplication.getAppContext(), "af_login", null);

                Log.d(TAG, "AppsFlyer 登录统计OK");
            }
        } catch (Exception e) {
            Log.d(TAG, "AppsFlyer 登录异常");
        }
    }

    private static void trackOnPauseDone() {
        try {
            Log.d(TAG, "统计onPause完成");
        } catch (Exception e) {
            Log.d(TAG, "统计onPause异常");
        }
    }

    private static void trackOnResumeDone() {
        try {
            Log.d(TAG, "统计onResume完成");
        } catch (Exception e) {
            Log.d(TAG, "统计onResume异常");
        }
    }

    private static void sendRegistrationEvent() {
        try {
            if (appsFlyerReady) {
                AppsFlyerLib.getInstance().logEvent(BELSANOApplication.getAppContext(), "af_complete_registration", null);

                Log.d(TAG, "AppsFlyer 注册统计OK");
            }
        } catch (Exception e) {
            Log.d(TAG, "AppsFlyer 注册统计异常");
        }
    }
}
