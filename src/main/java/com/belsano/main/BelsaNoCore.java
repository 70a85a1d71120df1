/*
 * Provides the SDK's networking, request-signing and server-driven prompt dialogs around a shared
 * context and two NoHttp queues. init must run first: it sets the static context that
 * addCommonParams reads and creates the queues that postRequest and download use. addCommonParams
 * fills the caller's map with game, device, locale and account fields, then signs it with
 * signParams. postRequest hands each response to a SignedRequestCallback that keeps the core, the
 * params and the url for a possible resend. showPrompt builds a delayed PromptDialog whose links
 * pass through buildAuthUrl.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;

import com.belsano.helper.utils.NBUtils;
import com.belsano.manifest.R;
import com.belsano.ui.dialog.PromptDialog;
import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OkHttpNetworkExecutor;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.StringRequest;

import app.auth.ResultListener;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

class BelsaNoCore {
    /**
     * Static and overwritten by every init call; the static helpers read it, so it must be set
     * before addCommonParams or showPrompt runs.
     */
    static Context context;
    private RequestQueue requestQueue;
    private DownloadQueue downloadQueue;
    /**
     * Requires init, since downloadQueue is created there. haveFileNameFromResp is passed straight
     * to NoHttp's download request.
     */
    protected void download(String url, String fileFolder, String fileName,DownloadListener listener, boolean haveFileNameFromResp){
        DownloadRequest downloadRequest = NoHttp.createDownloadRequest(url, fileFolder, fileName, true, haveFileNameFromResp);
        downloadQueue.add(0, downloadRequest, listener);
    }
    /**
     * Mutates and returns the caller's map. Values come from ConstNB, ConstSDK and BelsaNoManager
     * at call time, so they reflect whatever config loading has set by then. "time" is in seconds,
     * so calls in different seconds give different signatures.
     */
    protected static Map addCommonParams(Map tempParams) {

        tempParams.put("game_id", ConstNB.GAME_ID);
        tempParams.put("pf_key", ConstSDK.PF_KEY_TO_BELSANO);
        tempParams.put("", "4.5.10");
        tempParams.put("", NBUtils.getVersion(context));
        tempParams.put("bundle_id", NBUtils.getBundleID(context));
        tempParams.put("plat", "android");
        tempParams.put("chid", ConstSDK.CHID);
        tempParams.put("udid", ConstSDK.UDID);
        tempParams.put("time", ""+NBUtils.currentTimeStampSec());
        tempParams.put("imei1", ConstSDK.IMEI_1);
        tempParams.put("imei2", ConstSDK.IMEI_2);
        tempParams.put("", ConstSDK.UA);
        tempParams.put("mac", ConstSDK.MAC_ID);
        tempParams.put("meid", ConstSDK.MEID);
        tempParams.put("uuid", ConstSDK.UUID);
        tempParams.put("android_id", ConstSDK.ANDROID_ID);
        tempParams.put("oaid", NBMsa.getOAID(context));
        tempParams.put("cmtoken", BelsaNoManager.getInstance().getCmToken());
        tempParams.put("cmuid", BelsaNoManager.getInstance().getCmUid());
        tempParams.put("region", Locale.getDefault().getCountry());
        tempParams.put("lang", NBUtils.getSystemLanguage().toString());
        tempParams.put("", TimeZone.getDefault().getID());
        tempParams.put("applang", NBUtils.getAppLanguageString());

        // Added before signing, so the debug flag is covered by the signature.
        if (ConstNB.IS_DEBUG_MODEL) {
            tempParams.put("debug", "1");
        }

        // Signed last, over every non-null entry, including any the caller had already put. A
        // "sign" left from an earlier call would therefore be signed too, which the other overload
        // avoids.
        tempParams.put("sign", signParams(tempParams));

        return tempParams;
    }

    /**
     * Same fields as the one-argument version. With isResign true, an old signature is dropped
     * first, which suits a map that is resent after new entries are added, as
     * CaptchaVerifyCallback does with its captcha values.
     */
    protected static Map addCommonParams(Map tempParams, boolean isResign) {

        tempParams.put("game_id", ConstNB.GAME_ID);
        tempParams.put("pf_key", ConstSDK.PF_KEY_TO_BELSANO);
        tempParams.put("", "4.5.10");
        tempParams.put("", NBUtils.getVersion(context));
        tempParams.put("bundle_id", NBUtils.getBundleID(context));
        tempParams.put("plat", "android");
        tempParams.put("chid", ConstSDK.CHID);
        tempParams.put("udid", ConstSDK.UDID);
        tempParams.put("time", ""+NBUtils.currentTimeStampSec());
        tempParams.put("imei1", ConstSDK.IMEI_1);
        tempParams.put("imei2", ConstSDK.IMEI_2);
        tempParams.put("", ConstSDK.UA);
        tempParams.put("mac", ConstSDK.MAC_ID);
        tempParams.put("meid", ConstSDK.MEID);
        tempParams.put("uuid", ConstSDK.UUID);
        tempParams.put("android_id", ConstSDK.ANDROID_ID);
        tempParams.put("oaid", NBMsa.getOAID(context));
        tempParams.put("cmtoken", BelsaNoManager.getInstance().getCmToken());
        tempParams.put("cmuid", BelsaNoManager.getInstance().getCmUid());
        tempParams.put("region", Locale.getDefault().getCountry());
        tempParams.put("lang", NBUtils.getSystemLanguage().toString());
        tempParams.put("", TimeZone.getDefault().getID());
        tempParams.put("applang", NBUtils.getAppLanguageString());

        if (ConstNB.IS_DEBUG_MODEL) {
            tempParams.put("debug", "1");
        }

        // Must happen before signParams, because signParams includes every non-null entry; a stale
        // sign would otherwise become part of the new signature's input.
        if (isResign) {
            tempParams.remove("sign");
        }

        tempParams.put("sign", signParams(tempParams));

        return tempParams;
    }

    private static BelsaNoCore instance = null;

    /**
     * Lazily creates the single shared instance; the method itself is synchronized, so concurrent
     * first calls get the same object.
     */
    protected static synchronized BelsaNoCore getInstance() {
        if (instance == null) {
            synchronized (BelsaNoCore.class) {
                if (instance == null) {
                    instance = new BelsaNoCore();
                }
            }
        }
        return instance;

    }

    private BelsaNoCore() {

    }

    /**
     * Sorts entries by key with NBUtils.sortMapByKey, skips null values, and joins URL-encoded
     * key=value pairs with '&'. The joined string is then put through NBUtils.HmacMd5 keyed by
     * ConstNB.GAME_KEY. For example, {b:"2", a:"x y"} becomes "a=x+y&b=2" before hashing. A
     * non-String value throws a ClassCastException inside the try, which returns the URLENCODE
     * marker.
     */
    protected static String signParams(Map params) {
        String strTails = "";
        try {
            Map realParams = NBUtils.sortMapByKey(params);
            StringBuffer needSignParams = new StringBuffer("");
            Iterator iter = realParams.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String val = (String) entry.getValue();
                if (val == null) {

                    continue;
                }
                needSignParams.append(URLEncoder.encode((String) entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(val, "UTF-8") + "&");
            }
            // Drops the trailing '&'; with no pairs the buffer is empty and the HMAC runs over an
            // empty string.
            if (needSignParams.length() > 1) {
                strTails = strTails + needSignParams.substring(0, needSignParams.length() - 1);
            }

            // An empty HMAC result is replaced by a fixed marker, so callers always get a
            // non-empty sign value.
            String key = NBUtils.HmacMd5(strTails, ConstNB.GAME_KEY);
            if (key.isEmpty()) {

                key = "SIGN-NOT-UNSUPPORTED";
            }
            return key;
        } catch (Exception e) {


            return "URLENCODE-NOT-UNSUPPORTED";
        }
    }

    /**
     * With needCommParams, tempParams is first filled and signed in place by addCommonParams. Each
     * pair is prepended, so the token lists pairs in reverse iteration order, and it keeps a
     * trailing '&'. An encoding failure partway keeps only the pairs built so far. The token is
     * appended directly to apiUrl with no separator, so apiUrl must already end in one such as
     * '?'. Example: {a:"1"} gives "a=1&", which encodes to "auth_token=YT0xJg==".
     */
    protected String buildAuthUrl(String apiUrl, boolean needCommParams, HashMap tempParams) {
        String strTails =  "";

        try {
            // 构造传入api 的 参数列表
            Set<String> keys;
            if (needCommParams){
                keys   = this.addCommonParams(tempParams).keySet();
            }else{
                keys   = tempParams.keySet();
            }
            for (String key : keys ) {
                String val = (String)tempParams.get(key);
                if (val == null) {

                    continue;
                }
                strTails = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(val, "UTF-8") + "&" + strTails;
            }
        } catch ( Exception e ) {

        }

        try {
            strTails = Base64.getEncoder().encodeToString(strTails.getBytes("utf-8"));
            strTails = "auth_token=" + strTails;
        } catch (Exception e) {}

        return apiUrl + strTails;
    }

    /**
     * ConstNB timeouts and pool size are read here, so config loading should happen first. Logging
     * is switched off before NoHttp.initialize; the queues exist only after this call.
     */
    protected void init(Context context) {
        this.context = context;
        Logger.setDebug(false);
        Logger.setTag("");
        NoHttp.initialize(this.context, new NoHttp.Config()
                .setNetworkExecutor(new OkHttpNetworkExecutor())
                .setConnectTimeout(ConstNB.HTTP_CONNECT_TIMEOUT)
                .setReadTimeout(ConstNB.HTTP_READ_TIMEOUT));
        this.requestQueue = NoHttp.newRequestQueue(ConstNB.HTTP_THREAD_POOL_SIZE);
        this.downloadQueue = NoHttp.newDownloadQueue();
    }

    /**
     * No signing happens here: callers pass an already-signed map. The callback keeps params and
     * url so that CaptchaVerifyCallback can re-sign and post again.
     */
    protected void postRequest( String url, Map params, ResultListener callback) {

        Request<String> request = new StringRequest(url, RequestMethod.POST);
        request.add(params);
        this.requestQueue.add(0, request, new SignedRequestCallback(this, callback, params, url));


    }

    /**
     * A null JSON object shows nothing. Missing fields fall back to their opt defaults: type 0,
     * delay 0, size 0 and empty strings.
     */
    private void showPromptFromJson(JSONObject promptJson){
        PromptConfig promptConfig = null;
        if(promptJson != null) {
            promptConfig = new PromptConfig(
                    promptJson.optInt("type"),
                    promptJson.optString("title"),
                    promptJson.optString("content"),
                    promptJson.optString("url"),
                    (float) promptJson.optDouble("width", 0),
                    (float) promptJson.optDouble("height", 0),
                    promptJson.optInt("delay"),
                    promptJson.optString(""),
                    promptJson.optString("")
            );
        }
        if(promptConfig != null){
            showPrompt(promptConfig);
        }
    }
    /**
     * Width and height are fractions of the screen. For example, width 0.8 on a 1080 px screen
     * gives 864 px, which is then converted with px2dp. Zero or negative values pass 0 to the
     * dialog. The context must be an Activity because of the cast.
     */
    private void showPrompt(PromptConfig promptConfig) {
        if (promptConfig != null) {
            int type = promptConfig.getType();
            String nb_prompt_title = promptConfig.getTitle();
            String nb_prompt_content = promptConfig.getContent();
            String nb_prompt_url = promptConfig.getUrl();
            float nb_prompt_width = promptConfig.getWidth();
            float nb_prompt_height = promptConfig.getHeight();
            String nb_left_btn = promptConfig.getLeftBtnText();
            String nb_right_btn = promptConfig.getRightBtnText();
            int nb_prompt_delay =promptConfig.getDelay();
            // 获取设备屏幕的分辨率
            DisplayMetrics displayMetricst = new DisplayMetrics();
            ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetricst);
            int dialog_width  = nb_prompt_width > 0 ? (int)NBUtils.px2dp((int)(displayMetricst.widthPixels * nb_prompt_width)) : 0;
            int dialog_height = nb_prompt_height > 0 ? (int)NBUtils.px2dp((int)(displayMetricst.heightPixels * nb_prompt_height)) : 0;
            // A non-empty link gets the common params and the auth_token appended, so the opened
            // page receives the signed data; an empty link stays empty.
            final String jumpUrl = nb_prompt_url.length() > 0
                    ? this.buildAuthUrl(nb_prompt_url, true, new HashMap())
                    : nb_prompt_url;
            // new 一个 trip dialog
            PromptDialog dialog = new PromptDialog(this.context)
                    .setTitleText(nb_prompt_title)
                    .setViewWidth(dialog_width)
                    .setViewHeight(dialog_height)
                    .setLeftBtnText(nb_left_btn)
                    .setRightBtnText(nb_right_btn)
                    .setAutoDismiss(false)
                    .setDialogClickListener(new PromptDialog.onLister() {
                        @Override
                        public void liftBtnCallback() {
                        }
                        @Override
                        public void rightBtnCallback() {
                            NBUtils.jumpUrl(context,jumpUrl,context.getString(R.string.nb_err));
                        }
                    });
            // Type 1 shows plain text. Type 2 treats the content as a page address and wraps it
            // with buildAuthUrl in the same way as the jump link.
            if (type == 1) {
                dialog.setPromptText(nb_prompt_content);
            }else if(type == 2){
                // webView 处理
                if (nb_prompt_content.length() > 0)
                    nb_prompt_content = this.buildAuthUrl(nb_prompt_content, true, new HashMap());
                dialog.setWebViewUrl(nb_prompt_content);
            }
            if(type == 1 || type == 2){
                // The delay is in seconds, so a delay of 3 gives 3000 ms before the dialog
                // appears. The left button's listener is attached in onFinish, after show, so that
                // button only dismisses. setAutoDismiss(false) keeps the dialog open after the
                // right button jumps.
                new CountDownTimer(nb_prompt_delay*1000, 1000L){
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                    @Override
                    public void onFinish() {
                        // 展示弹窗
                        if (dialog != null && !dialog.isShowing()) {
                            dialog.show();
                        }
                        dialog.getLeftBtnView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                }.start();
            }else{
                // Any type other than 1 or 2 never shows the dialog.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }
}
