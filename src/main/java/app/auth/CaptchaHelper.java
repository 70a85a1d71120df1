package app.auth;

import android.app.Activity;
import android.content.Context;

import com.geetest.sdk.GT3ConfigBean;
import com.geetest.sdk.GT3ErrorBean;
import com.geetest.sdk.GT3GeetestUtils;
import com.geetest.sdk.GT3Listener;
import com.belsano.helper.utils.NBUtils;

import org.json.JSONObject;

/**
 * Static wrapper around one shared captcha instance, created lazily by verify() or directly by
 * init().
 */
public abstract class CaptchaHelper {

    /**
     * Only one callback is held; each verify() replaces it, so results go to the most recent
     * caller.
     */
    public static CaptchaCallback callback;
    public static GT3GeetestUtils geetestUtils;
    public static GT3ConfigBean configBean;
    public static String tag = "NB-HumanVerification";

    /**
     * Rebuilds the shared utils and config. The listener reads the static fields, so it always
     * acts on the latest instance.
     */
    public static void init(Context activity) {
        geetestUtils = new GT3GeetestUtils(activity);
        configBean = new GT3ConfigBean();
        configBean.setPattern(1);
        configBean.setCanceledOnTouchOutside(false);
        configBean.setLang(null);
        // Both timeouts are 10000 in the library's units.
        configBean.setTimeout(10000);
        configBean.setWebviewTimeout(10000);
        configBean.setListener(new GT3Listener() {
            @Override
            public void onDialogResult(String s) {
                NBUtils.log(tag, "onDialogResult:" + s);
                if (null != callback) {
                    callback.onSuccess(s);
                }
                if (geetestUtils != null) {
                    geetestUtils.dismissGeetestDialog();
                }
            }

            @Override
            public void onStatistics(String s) {
                NBUtils.log(tag, "onStatistics:" + s);
            }

            @Override
            public void onClosed(int i) {
                NBUtils.log(tag, "onClosed:" + i);
            }

            @Override
            public void onSuccess(String s) {
                // The dialog is only closed here; no callback fires.
                geetestUtils.dismissGeetestDialog();
                NBUtils.log(tag, "onSuccess:" + s);
            }

            @Override
            public void onFailed(GT3ErrorBean error) {
                NBUtils.log(tag, "onFailed:" + error);
                if (null != callback) {
                    // The failure reaches the caller only as the error's string form.
                    callback.onFailure("" + error.toString());
                }
            }

            @Override
            public void onButtonClick() {
                NBUtils.log(tag, "onButtonClick");
            }

            @Override
            public void onDialogReady(String s) {
                NBUtils.log(tag, "onDialogReady:" + s);
            }

            @Override
            public void onReceiveCaptchaCode(int i) {
                NBUtils.log(tag, "onReceiveCaptchaCode:" + i);
            }
        });
        geetestUtils.init(configBean);
    }

    /**
     * The context must be an Activity whenever no instance exists yet, or the cast throws
     * ClassCastException.
     */
    public static void verify(Context context, JSONObject obj, CaptchaCallback callback1) {
        if (geetestUtils == null) {
            init((Activity) context);
        }
        callback = callback1;
        geetestUtils.startCustomFlow();
        // The request JSON is set after the custom flow starts and before getGeetest() runs.
        configBean.setApi1Json(obj);
        geetestUtils.getGeetest();
    }

    public abstract interface CaptchaCallback {

        void onSuccess(String data);

        void onFailure(String message);
    }
}
