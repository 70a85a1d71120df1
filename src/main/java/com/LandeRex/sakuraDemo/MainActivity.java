/*
 * Runs the Unity game inside an Android activity that links the game's scripts to the native SDKs
 * for accounts, payments, analytics and crash reports. Each lifecycle callback is passed on to the
 * BELSANO singleton. SDK setup waits until the user has accepted the agreement, then
 * setSDKListener starts the analytics, Firebase and BELSANO init. The result codes from that init
 * decide what goes back to Unity. Public methods take their arguments as strings, often JSON or
 * semicolon-separated. Replies go to the "GameStart" object through UnitySendMessage, while the
 * init, login and whitelist flags can be polled instead.
 */
package com.LandeRex.sakuraDemo;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.LandeRex.sakura.Notch.NotchScreenManager;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hjq.language.MultiLanguages;
import com.belsano.helper.GoogleReviewHelper;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.PayTypeEnum;
import com.belsano.helper.utils.NBUtils;
import com.belsano.main.GooglePayManager;
import com.belsano.main.NBAG;
import com.belsano.main.BELSANO;
import com.belsano.main.BELSANOApplication;
import com.s.track.shushu.SThinkingAnalyticsManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.backgrounddownload.BackgroundDownload;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity
{
    /**
     * Name of the Unity GameObject that gets every UnitySendMessage call from this activity,
     * including Lua code sent by the broadcast receiver.
     */
    final		static	protected		String					UnityObjName		= "GameStart";
    final		static	protected		String					TAG					= "SakuraSDK";
    /**
     * Intent action the in-process Lua receiver listens for. It is static and not final, so it is
     * read when registeLuaReceiver runs in onCreate.
     */
    static				String				luaAction		= "sakura.doLua";
    /**
     * Set only by the BELSANO INIT_SUCCESS callback (or by the OnInit helper). Unity reads it
     * through IsSDKInit because that callback sends no message.
     */
    private 			boolean 			isSDKInit			= false;
    private 			boolean 			isSDKLogined		= false;
    /**
     * Set from the "pfid" value of the init result and reported by IsWhiteList. It stays false
     * until init succeeds.
     */
    private 			boolean 			inWhiteList			= false;
    /**
     * Guards against a second Bugly init in PostLuaInit. PostException and SDKSetRoleInfo check
     * it, so nothing goes to Bugly before the first init.
     */
    private 			boolean				isInitBugly;
    private              FirebaseAnalytics   mFirebaseAnalytics;
    private             Context             _context;
    BroadcastReceiver luaReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // SetupWindow runs after super.onCreate so the window and decor view already exist. The
        // receiver is registered right away so Lua broadcasts work before the agreement is
        // accepted.
        super.onCreate(savedInstanceState);

        _context = this;
        SetupWindow();
        registeLuaReceiver();

        // SDK setup is gated on the agreement. setSDKListener runs either at once or only from
        // agreeCallback, so analytics, Firebase and BELSANO stay uninitialised while the dialog is
        // open or after a refusal.
        if (!BELSANO.getInstance().isAgreeAgreement(_context)) {
            // show user agreement dialog when first running or not accept yet
            BELSANO.getInstance().showAgreement(MainActivity.this, new NBAG.onLister() {
                @Override
                public void refuseCallback() {
                    // user refuses to the agreement, need to exit the app
                    BELSANO.getInstance().exit();
                }

                @Override
                public void agreeCallback() {
                    // record user has accept the agreement
                    BELSANO.getInstance().markAgreementAsAccepted(_context);
                    // user agrees to agreement, the app can be used as normal
                    setSDKListener();
                }
            });
        } else {
            // the user has accept the agreement
            setSDKListener();
        }

        // Passes the launcher icon resource id to BackgroundDownload through its static field.
        BackgroundDownload._iconId = R.mipmap.ic_launcher;
    }

    /**
     * Every lifecycle override below calls the framework first and then BELSANO, except onDestroy,
     * which unregisters the receiver before super.
     */
    @Override
    protected void onStart() {
        super.onStart();
        BELSANO.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        BELSANO.getInstance().onRestart();
    }

    long prePauseTime = 0;
    @Override
    protected void onPause() {
        // The pause time is recorded before super.onPause so CheckNeedRefresh can measure how long
        // the activity stayed paused.
        prePauseTime = System.currentTimeMillis();
        Log.i(TAG,"----- 用户 onPause");
        super.onPause();
        BELSANO.getInstance().onPause();
    }

	/**
	 * Set when a resume follows a pause within 200 ms. The next resume consumes it, and the Unity
	 * player is paused once before super.onResume resumes it.
	 */
	boolean bForceRefreshNextResume = false;
	@Override
    protected void onResume() {
        // Must run before super.onResume, because the forced pause has to happen before
        // UnityPlayerActivity resumes the player.
        CheckNeedRefresh();

		super.onResume();
        BELSANO.getInstance().onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BELSANO.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver is removed while the activity is
        // still a valid context.
        unregisterLuaReceiver();
        super.onDestroy();
        BELSANO.getInstance().onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        BELSANO.getInstance().finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BELSANO.getInstance().onNewIntent(intent);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        BELSANO.getInstance().onAttachedToWindow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BELSANO.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BELSANO.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BELSANO.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BELSANO.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BELSANO.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // 绑定语种
        super.attachBaseContext(MultiLanguages.attach(base));
    }

    /**
     * Can run more than once: from onCreate after agreement, and again whenever Unity calls
     * SDKInit. Each call creates a new BELSANO init callback. The analytics init is skipped when
     * an enabled instance already exists.
     */
    private void setSDKListener() {
        // 初始数数
        if (SThinkingAnalyticsManager.getInstance().taInstance == null || 
            !SThinkingAnalyticsManager.getInstance().taInstance.isEnabled()) {
            InitAll();
        }

        // 初始firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this._context);

        // Every SDK result arrives in this callback. params is copied into jsonObject first, so
        // the PAY and LOGIN branches send Unity the whole parameter map. LOGIN adds three more
        // keys before sending.
        BELSANO.getInstance().init(MainActivity.this, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> params) {
                JSONObject jsonObject = new JSONObject(params);
                Log.i("----------------------- SDKCallback ", "result = " + code + "params=" + jsonObject);
                switch (code) {
                    case NBResult.INIT_SUCCESS: // 初始化成功
                        // On success the notification permission is requested and the channel is
                        // only logged. No message goes to Unity here, so the game has to poll
                        // IsSDKInit.
                        RequestPermission(Manifest.permission.POST_NOTIFICATIONS);
                        GetChannel();
                        String pfid = params.get("pfid");
                        Log.d(TAG, "初始化成功:" + pfid);
                        // The whitelist flag is true only when pfid is exactly "998". A missing
                        // pfid gives null and leaves the flag false.
                        inWhiteList = "998".equals(pfid);
                        isSDKInit = true;
                        break;
                    case NBResult.INIT_FAILED: // 初始化失败
                        Log.d(TAG, "初始化失败");
                        break;
                    case NBResult.LOGIN_SUCCESS: // 登录成功
                        try {
                            String uid = params.get("pfUid");
                            String token = params.get("pfToken");
                            Log.d(TAG, "登录成功:" + uid + "," + token);
                            // These puts overwrite or add keys in the JSON sent to OnSDKLogin. If
                            // one throws, the error is only logged, and login is still reported
                            // with whatever was added before the failure.
                            jsonObject.put("token", uid);
                            jsonObject.put("token_expire", token);
                            jsonObject.put("sdkVersion", GetSDKVersion());
                        } catch (JSONException e) {
                            Log.e(TAG, "登录失败 异常 " + e);
                        }
                        isSDKLogined = true;
                        OnLogin(true, jsonObject.toString());
                        break;
                    case NBResult.LOGIN_FAILED: // 登录失败
                        Log.d(TAG, "登录失败");
                        break;
                    case NBResult.PAY_SUCCESS: // 支付成功
                        Log.d(TAG, "支付成功:订单号:" + params.get("cpOrderId"));
                        OnPay(true, jsonObject.toString());
                        break;
                    case NBResult.PAY_FAILED: // 支付失败
                        Log.d(TAG, "支付失败:订单号:" + params.get("cpOrderId"));
                        OnPay(false, jsonObject.toString());
                        break;
                    case NBResult.LOGOUT_SUCCESS: // 登出成功
                        Log.d(TAG, "登出成功");
                        isSDKLogined = false;
                        // Logout is sent to Unity as OnSDKChangeAccount, with only
                        // {"success":"true"}.
                        OnChangeAccount(true,null);
                        break;
                    case NBResult.LOGOUT_FAILED: // 登出失败
                        Log.d(TAG, "登出失败");
                        break;
                    case NBResult.EXIT_SUCCESS: // 退出
                        Log.d(TAG, "SDK已成功退出");
                        break;
                }
            }
        });
    }

    /**
     * Reads a <meta-data> value from the application's manifest entry. It returns "" only when the
     * package lookup fails. A missing key is not handled here.
     */
    private String GetMetadata(String metadata) {
        ApplicationInfo appInfo;
        try {
            appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        return appInfo.metaData.get(metadata).toString();
    }

    public String GetChannel() {
        // Joins two manifest values with an underscore. For example, CHANNEL_VALUE "gp" and
        // VERSION_UP_OVERRIDE "2" give "gp_2". The same string is passed to Bugly as the app
        // channel in SDKSetRoleInfo.
        String channel = GetMetadata("CHANNEL_VALUE") + "_" + GetMetadata("VERSION_UP_OVERRIDE");
        Log.i(TAG, "-----GetChannel = " + channel);
        return channel;
    }

    /**
     * Returns a JSON string with the app language as a BCP 47 tag, the app language in the SDK's
     * own string form, and the system language tag.
     */
    public String GetSDKInfo() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("languageTagString", BELSANO.getInstance().getAppLanguage().toLanguageTag());

        jsonObject.put("languageString", BELSANO.getInstance().getAppLanguageString());

        jsonObject.put("systemTagLanguage", BELSANO.getInstance().getSystemLanguage().toLanguageTag());

        Log.i(TAG, "-----GetSDKInfo = " + jsonObject);

        return jsonObject.toString();
    }

    /**
     * Uses reflection because the class is vendor-specific. Any missing class or method, or any
     * invocation failure, is caught, so the result is false on devices without it.
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
        }
        return false;
    }

    public String GetSDKVersion() {
        return "changmeng";
    }

    /**
     * Starts ThinkingAnalytics with the app id and server URL from the SDK params. A null params
     * object skips init silently. A missing key throws JSONException before setAdditionalData, and
     * the exception is only printed.
     */
    private void InitAll(){
        try {
            JSONObject sdkParmas = SakuraUtils.getInstance().getSDKParams(this);
            Log.i(TAG, "---------------SakuraUtils.getInstance().getSDKParams = " + sdkParmas);
            if (sdkParmas == null) {
                return;
            }
            SThinkingAnalyticsManager.getInstance().init(this,sdkParmas.getString("ta_appid"),sdkParmas.getString("ta_server_url"));
            // Runs only after init, so the distinct id handed to AppsFlyer comes from the
            // analytics instance that was just started.
            setAdditionalData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the analytics distinct id to AppsFlyer's additional data so events from both
     * services can be matched by that id.
     */
    private void setAdditionalData() {
        HashMap<String, Object> customData = new HashMap<>();
        customData.put("ta_distinct_id", SThinkingAnalyticsManager.getInstance().getDistinctID());
        AppsFlyerLib.getInstance().setAdditionalData(customData);
    }

    /**
     * Only on API 28 and above: lays content into the short-edge cutout area and behind the status
     * bar. Older devices keep the default window layout.
     */
    private void SetupWindow()
    {
        //设置当页面内容延伸到刘海区的时候
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = getWindow();
            WindowManager.LayoutParams attrs = window.getAttributes();
            // 设置延伸到刘海区
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);

            // 设置沉浸式状态栏
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Returns true only when both storage-write and phone-state permissions are granted.
     * Notification permission is not checked here.
     */
    public boolean CheckPermission() {
        int write_external_storage = this.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int read_phone_state = this.getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

        if (read_phone_state != PackageManager.PERMISSION_GRANTED || write_external_storage != PackageManager.PERMISSION_GRANTED)
            return false;

        return true;
    }

    public void RequestPermission(String permission)
    {
        // Checks against the application context. Nothing is requested when the permission is
        // already granted.
        int check = this.getApplicationContext().checkSelfPermission(permission);
        // Every request uses code 1, and results are forwarded to BELSANO in onRequestPermissionsResult.
        if (check == PackageManager.PERMISSION_DENIED)
        {
            List<String> request_permission = new ArrayList<>();
            request_permission.add(permission);
            requestPermissions(request_permission.toArray(new String[request_permission.size()]), 1);
        }
    }

    /**
     * Collects only the permissions that are currently denied and asks for them in one system
     * dialog. For example, if storage is granted but phone state and notifications are denied, it
     * requests those two together.
     */
    public void RequestPermission()
    {
        int write_external_storage = this.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int read_phone_state = this.getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int POST_NOTIFICATIONS = this.getApplicationContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);

        if (read_phone_state != PackageManager.PERMISSION_GRANTED || write_external_storage != PackageManager.PERMISSION_GRANTED || POST_NOTIFICATIONS != PackageManager.PERMISSION_GRANTED)
        {
            List<String> request_permission = new ArrayList<>();
            if (write_external_storage == PackageManager.PERMISSION_DENIED)
                request_permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (read_phone_state == PackageManager.PERMISSION_DENIED)
                request_permission.add(Manifest.permission.READ_PHONE_STATE);
            if (POST_NOTIFICATIONS == PackageManager.PERMISSION_DENIED)
                request_permission.add(Manifest.permission.POST_NOTIFICATIONS);

            if (request_permission.size() > 0)
                requestPermissions(request_permission.toArray(new String[request_permission.size()]), 1);
        }
    }

    /**
     * Unity sends its init JSON here. An empty string becomes "{}". When a "bugly" object has
     * "buglyAppId", crash reporting starts once, with isDebug defaulting to false. Bad JSON is
     * only printed.
     */
    public void PostLuaInit(String extra)
    {
        if (extra.isEmpty())
            extra = "{}";

        Log.d(TAG, "----------------------GameInit " + extra + " ---------------------------");

        try {
            JSONObject data = new JSONObject(extra);
            if (data.has("bugly")) {
                JSONObject buglyData = data.getJSONObject("bugly");
                if (!isInitBugly && buglyData.has("buglyAppId")) {
                    String bugly_appId = buglyData.getString("buglyAppId");
                    boolean isDebug = buglyData.optBoolean("isDebug", false);
                    CrashReport.initCrashReport(getApplicationContext(), bugly_appId, isDebug);
                    isInitBugly = true;
                }
                Log.d(TAG, "----------------------Init Bugly---" + buglyData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a script exception to Bugly only after PostLuaInit has initialised it. Earlier calls
     * are dropped.
     */
    public void PostException(String category, String message, String stackTrace) {
        if (isInitBugly) {
            CrashReport.postException(4, category, message, stackTrace, null);
        }
    }

    public void EnterSdkPlatform() {

    }

    public boolean IsSDKInit() {
        return isSDKInit;
    }

    /**
     * extra is ignored. The call re-runs the full setSDKListener sequence, agreement or not.
     */
    public void SDKInit(String extra) {
        setSDKListener();
    }

    public boolean IsSDKLogin() {
        return isSDKLogined;
    }

    public void SDKLogin() {
        // BELSANO login is run on the UI thread. The result comes back through the LOGIN codes in
        // the setSDKListener callback.
        runOnUiThread(() -> BELSANO.getInstance().login());
    }

    public void GoToSystemSetting(String pkgName) {
        try {
            // The argument is used as an Intent action string, not as a package. An
            // activity-not-found or similar exception is caught and only printed.
            this.startActivity(new Intent(pkgName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean IsWhiteList() {
        return inWhiteList;
    }

    public String GetDistinctId() {
        return SThinkingAnalyticsManager.getInstance().getDistinctID();
    }

    public void SDKAntiAddiction() {
        Log.i(TAG, "SDKAntiAddiction");
    }
    public void SendNotificationByTimeMillis(String title, String content,long timeMillis) {
        Log.i(TAG, "SendNotificationByTimeMillis");
    }
    public void ClearLocalNotifications() {
        Log.i(TAG, "ClearLocalNotifications");
    }

    /**
     * Expects semicolon-separated fields: 0 roleId, 1 roleName, 2 zoneId, 3 zoneName, 4 partyName,
     * 5 roleLevel, 6 vip level, 7 balance, 8 isNewRole, 10 create time. Field 9 is not read. Fewer
     * than nine fields throws ArrayIndexOutOfBoundsException.
     */
    public void SDKSetRoleInfo(String extra) {
        // String.split drops trailing empty strings, so a string ending in empty fields yields a
        // shorter array. That affects the index reads below and the length check for field 10.
        String[] params = extra.split(";");
        Map<String, String> role = new HashMap<>();
        role.put("roleId", params[0]);
        role.put("roleName", params[1]);
        role.put("zoneId", params[2]);
        role.put("zoneName", params[3]);
        role.put("partyName", params[4]);
        role.put("roleLevel", params[5]);
        role.put("roleVipLevel", params[6]);
        role.put("balance", params[7]);
        role.put("isNewRole", params[8]);
        Log.i(TAG, "-----------SDKSetRoleInfo" + role);
        // Of the role map, only roleId is used after logging. Bugly gets the user id and channel
        // only if PostLuaInit already set it up.
        String roleId = role.get("roleId");
        if (isInitBugly) {
            CrashReport.setUserId(roleId);
            CrashReport.setAppChannel(this, GetChannel());
        }
        SThinkingAnalyticsManager.getInstance().enterGame(params[0]);
        Map<String, String> server = new HashMap<>();
        server.put("serverId", params[2]);
        server.put("serverName", params[3]);
        server.put("roleId", params[0]);
        server.put("cpUid", params[0]);
        server.put("roleName", params[1]);
        server.put("roleLevel", params[5]);
        // New-role events need at least eleven fields. For "r1;Ann;3;S3;G;10;0;0;1;x;123",
        // isNewRole is 1, so roleCreateTime becomes "123", and both Firebase player_create and
        // AppsFlyer af_player_create fire. A non-numeric field 8 skips all of this.
        if (params.length >= 11) {
            try {
                int isNewRole = Integer.parseInt(params[8]);
                if (isNewRole == 1) {
                    server.put("roleCreateTime", params[10]);
                    Bundle bundle = new Bundle();
                    bundle.putString("roleId", params[0]);
                    if (mFirebaseAnalytics != null) {
                        mFirebaseAnalytics.logEvent("player_create", bundle);
                    }
                    createCharacter(params[0]);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Server and role info goes to BELSANO in every case, even when the new-role block was
        // skipped or failed to parse.
        BELSANO.getInstance().submitServerAndRole(server);
    }

    /**
     * Uses the application context from BELSANOApplication, not this activity. Any exception from
     * AppsFlyer is logged rather than thrown to the caller.
     */
    protected  void createCharacter(String roleId) {
        try {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put("roleId", roleId);
            AppsFlyerLib.getInstance().logEvent(BELSANOApplication.getAppContext(), "af_player_create", eventValues);
            Log.d(TAG, "AppsFlyer 创角事件统计OK");
        } catch (Exception e) {
            Log.d(TAG, "AppsFlyer 创角事件统计异常", e);
        }
    }

    public void SDKRoleLevelUpgrade(int level) {

    }

    public void SDKChangeAccount() {
        // Logout runs on the UI thread. Unity hears the result as OnSDKChangeAccount from the
        // LOGOUT_SUCCESS branch.
        runOnUiThread(() -> BELSANO.getInstance().logout());
    }

    /**
     * Queries product details for the ids in extra. Each product gets its own OnSDKGetSkuDetails
     * message carrying only currency code and formatted price, without the product id. Error
     * callbacks only log, so Unity gets no message on failure.
     */
    public void SDKGetSkuDetails(String extra) {
        BELSANO.getInstance().getGoodIds(true, new GooglePayManager.ProductDetailsCallback() {
                    @Override
                    public void onProductDetailsRetrieved(HashMap<String, HashMap<String, String>> resultList) {
                        for (Map.Entry<String, HashMap<String, String>> entry : resultList.entrySet()) {
                            String productId = entry.getKey();
                            HashMap<String, String> productDetails = entry.getValue();

                            // Extra price logging happens only when NBUtils reports a debug build.
                            // Release builds skip straight to sending the details.
                            if (NBUtils.isApkInDebug(_context)) {
                                Log.d(TAG, "---------------------");
                                Log.d(TAG, "商品ID: " + productId);
                                // 提取每个商品的本地化价格和其他信息
                                String formattedPrice = productDetails.getOrDefault("formattedPrice", "");
                                String priceCurrencyCode = productDetails.getOrDefault("priceCurrencyCode", "");
                                String priceAmountMicros = productDetails.getOrDefault("priceAmountMicros", "");
                                Log.d(TAG, "商品ID本地化价格 formattedPrice: " + formattedPrice);
                                Log.d(TAG, "商品ID本地化价格 priceCurrencyCode: " + priceCurrencyCode);
                                Log.d(TAG, "商品ID本地化价格 priceAmountMicros: " + priceAmountMicros);
                            }

                            if (productDetails != null) {
                                // 提取每个商品的本地化价格和其他信息
                                String priceCurrencyCode = productDetails.getOrDefault("priceCurrencyCode", "");
                                String formattedPrice = productDetails.getOrDefault("formattedPrice", "");

                                Map<String, String> dict = new HashMap<>();
                                dict.put("getPriceCurrencyCode", priceCurrencyCode);
                                dict.put("getFormattedPrice", formattedPrice);
                                HandleCallback(true, dict, "OnSDKGetSkuDetails");
                            }


                        }
                    }

                    @Override
                    public void onProductDetailsError(HashMap<String, String> errorProductIds) {
                        for (Map.Entry<String, String> entry : errorProductIds.entrySet()) {
                            String productId = entry.getKey();
                            String errorMessage = entry.getValue();
                            Log.d(TAG, "---------------------");
                            Log.d(TAG, "商品ID: " + productId + " 获取失败，原因: " + errorMessage);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d(TAG, "查询商品ID失败: " + errorMessage);
                    }

                },
                extra
        );
    }

    /**
     * Required JSON keys are orderNo, productName, productPrice (int), orderInfo and sku. Any
     * missing one throws JSONException to the caller before pay is reached. The optional keys are
     * applied only when present.
     */
    public void SDKPay(String extra)  throws JSONException{
        JSONObject data = new JSONObject(extra);
        NBPayInfo nbPayInfo = new NBPayInfo();
        nbPayInfo.setCpOrderId(data.getString("orderNo"));
        String tmpGoodsName =  data.getString("productName");
        nbPayInfo.setGoodsName(tmpGoodsName);

        if(data.has("productDesc")){
            nbPayInfo.setGoodsDesc(data.getString("productDesc"));
        } else {
            // Without productDesc, the product name is also used as the description.
            nbPayInfo.setGoodsDesc(tmpGoodsName);
        }
        //订单金额
        nbPayInfo.setOrderAmount(data.getInt("productPrice"));

        //货币名称
        if(data.has("productMoneyName")){
            nbPayInfo.setUnitName(data.getString("productMoneyName"));
        }
        //购买商品数量
        if(data.has("productGoodsNum")){
            nbPayInfo.setGoodsNum(data.getInt("productGoodsNum"));
        }

        //货币兑换数量
        if(data.has("productGoinNum")){
            nbPayInfo.setGoinNum(data.getInt("productGoinNum"));
        }
        //回调给游戏的订单信息
        nbPayInfo.setCpExtra(data.getString("orderInfo"));

        // Only productSUBS equal to 1 selects a subscription. A missing key or any other value is
        // sent as a one-time in-app purchase.
        if (data.has("productSUBS") && data.getInt("productSUBS") == 1){
            nbPayInfo.setPayType(PayTypeEnum.SUBS);
        } else {
            nbPayInfo.setPayType(PayTypeEnum.INAPP);
        }

        nbPayInfo.setGoodsId(data.getString("sku"));
        // The pay call runs on the UI thread. Success or failure comes back as OnSDKPay through
        // PAY_SUCCESS or PAY_FAILED.
        runOnUiThread(()-> BELSANO.getInstance().pay(nbPayInfo));
    }

    public void SDKExit() {

    }

    /**
     * The two exact strings are matched first. Any string containing "ChangeLanguage" is then
     * parsed as JSON, and invalid JSON throws to the caller. Anything else is only logged.
     */
    public void SDKLJumpThirdPartApp(String param) throws JSONException
    {
        if (param.equals("onExitReact")) {
            BELSANO.getInstance().exit();
        } else if (param.equals("appstoreReview")) {
            googleReview(this);
        } else if (param.contains("ChangeLanguage")) {
            JSONObject json = new JSONObject(param);

            if (json.has("extendData")) {

                // extendData must be an int. Codes 1 to 13 map to the locales below, and any other
                // value keeps English. For example, 4 selects Japanese and 0 falls back to
                // English.
                int local = json.getInt("extendData");

                // 默认英语
                Locale appLocale = Locale.ENGLISH;

                if (local == 1) {
                    appLocale = Locale.CHINA; // 简中 zh-Hans
                } else if (local == 2) {
                    appLocale = Locale.TAIWAN; // 繁中 zh-Hant
                } else if (local == 3) {
                    appLocale = Locale.ENGLISH; // 英语 en
                } else if (local == 4) {
                    appLocale = Locale.JAPANESE; // 日语 ja
                } else if (local == 5) {
                    appLocale = Locale.KOREAN; // 韩语 ko
                } else if (local == 6) {
                    appLocale = new Locale("vi"); // 越南 vi
                } else if (local == 7) {
                    appLocale = Locale.FRENCH; // 法语 fr
                } else if (local == 8) {
                    appLocale = new Locale("es"); // 西班牙语 es
                } else if (local == 9) {
                    appLocale = new Locale("id"); // 印尼 id
                } else if (local == 10) {
                    appLocale = new Locale("it"); // 意大利语 it
                } else if (local == 11) {
                    appLocale = new Locale("th"); // 泰语 th
                } else if (local == 12) {
                    appLocale = Locale.GERMAN; // 德语 de
                } else if (local == 13) {
                    appLocale = new Locale("pt"); // 葡萄牙语 pt
                }

                // 切换语言
                BELSANO.getInstance().setAppLanguage(this, appLocale);
            } else {
                Log.i(TAG, "AppLog.SDKLJumpThirdPartApp flag = " + param);
            }

        } else {
            Log.i(TAG, "AppLog.SDKLJumpThirdPartApp flag = " + param);
        }
    }

    /**
     * Starts an in-app review request. The outcome is only logged and never reported to Unity.
     */
    private void googleReview(Activity activity) {
        GoogleReviewHelper.ReviewCallback reviewCallback = new GoogleReviewHelper.ReviewCallback() {
            @Override
            public void onReviewCompleted() {
                Log.d(TAG, "Review completed.");
            }

            @Override
            public void onReviewFailed(int resultCode) {
                Log.e(TAG, "Review failed with error code: " + resultCode);
            }
        };
        GoogleReviewHelper reviewHelper = new GoogleReviewHelper(activity, reviewCallback);
        reviewHelper.requestReview();
    }

    public void SDKRoleRename(String name) {
        Log.i(TAG, "SDKRoleRename, new name : " + name);
    }
    public void SDKShare(String extra1,String extra2,String extra3) {

    }

    /**
     * Returns the top cutout inset in pixels as a float string. For example, an inset of 80 gives
     * "80.0". On API 28 and above, NotchScreenManager's value is only logged. Below that API, its
     * value is returned instead.
     */
    public String GetFringeHeight()
    {
        String fringeHeight = "";
        Log.d("SakuraSDK", "android.os.Build.MODEL:" + Build.MODEL);
        Log.d("SakuraSDK", "android.os.Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            DisplayCutout displayCutout = null;
            // getRootWindowInsets is null while the view is not attached. In that case, and when
            // there is no cutout, the result is "0.0".
            WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null)
                displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null)
                fringeHeight = Float.toString(displayCutout.getSafeInsetTop());
            else
                fringeHeight = Float.toString(0.0F);
            Log.d("SakuraSDK", NotchScreenManager.getInstance().getNotchHight(this));
        }
        else
        {
            fringeHeight = NotchScreenManager.getInstance().getNotchHight(this);
        }
        return  fringeHeight;
    }


    /**
     * Returns free bytes on the data partition in whole MiB, rounded down. For example,
     * 5,368,709,120 bytes gives 5120. Any failure returns 1024 so the caller still gets a usable
     * number.
     */
    public long GetFreeDiskSpace() {
        long freeSpace;
        try {
            File root = Environment.getDataDirectory();
            StatFs sf = new StatFs(root.getPath());
            freeSpace = sf.getAvailableBytes();
            freeSpace /= 1024 * 1024;
        } catch (Throwable e) {
            Log.d(TAG, e.toString());
            freeSpace = 1024;
        }

        return freeSpace;
    }

    /**
     * Debug.MemoryInfo reports PSS in kilobytes. Multiplying by 1024 returns bytes, for example
     * 200,000 KB gives 204,800,000.
     */
    public long getTotalPss() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        long totalPss = memoryInfo.getTotalPss();

        return totalPss * 1024;
    }

    /**
     * Same conversion as getTotalPss: private dirty kilobytes times 1024 gives bytes.
     */
    public long getTotalPrivateDirty() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        long totalPrivateDirty = memoryInfo.getTotalPrivateDirty();

        return totalPrivateDirty * 1024;
    }

    private int getScreenBrightness() {
        int nowBrightnessValue = 0;
        ContentResolver resolver = getContentResolver();
        // Falls back to 125 when the system brightness setting is missing.
        nowBrightnessValue = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS,125);

        return nowBrightnessValue;
    }

    /**
     * brightness is a 0 to 1 window value, or -1 for automatic. The window change is applied
     * before the system setting write, so it takes effect even if that write is refused. For
     * example, 0.5 sets the window to 0.5 and the system value to 127.
     */
    public  void  SetAppBrightness(float brightness)
    {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        try {
            //is auto brightness
            if (brightness == -1) {
                attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.setAttributes(attributes);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                attributes.screenBrightness = brightness;
                window.setAttributes(attributes);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (brightness * 255));
            }
        } catch (SecurityException e) {
            // Without the right to write system settings only the window's brightness changes.
            Log.w(TAG, "SetAppBrightness: system setting not written", e);
        }
        Log.d(TAG, "SetAppBrightness "+ attributes.screenBrightness);
    }

    public float GetAppBrightness() {
        //screenBrightness   0~1 is normal  -1 is auto
        return getWindow().getAttributes().screenBrightness;
    }

    /**
     * FLAG_SECURE stops screenshots and screen recording of this window. EnableShot clears it and
     * DisableShot sets it.
     */
    public void EnableShot() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    public void DisableShot() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Schedules the app's launch intent through AlarmManager at now plus delayMs (500 fires half a
     * second later), then finishes and kills this process. RTC alarms do not wake a sleeping
     * device, so the restart can be delayed until it wakes.
     */
    public void DoRestart(int delayMs)
    {
        Log.d("Unity", "========Restart " + delayMs);
        PackageManager packageManager = getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
        // FLAG_IMMUTABLE is required on API 31 and above. Request code 0 and the same launch
        // intent mean a repeated call reuses the same PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMs, pi);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns "" when there are no preset properties or the key is missing, because getString
     * throws for an absent key and that exception is caught.
     */
    public String GetPresetProperty(String key)
    {
        try {
            JSONObject data = SThinkingAnalyticsManager.getInstance().getPresetProperties();
            if (data != null) {
                return data.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String GetPresetProperties()
    {
        JSONObject data = SThinkingAnalyticsManager.getInstance().getPresetProperties();
        if(data != null) {
            return data.toString();
        } else {
            return "";
        }
    }
    /**
     * Invalid propertyJson is caught and printed, so the event is not tracked at all.
     */
    public void ClientEventLog_ThinkingData(String eventName, String propertyJson) {
        try {
            JSONObject properties = new JSONObject(propertyJson);

            Log.d(TAG, "eventName:" + eventName + "\t paramsJson:" + propertyJson);

            // 数数统计
            SThinkingAnalyticsManager.getInstance().track(eventName,properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every top-level JSON key into the map. If parsing fails, the event is still logged
     * with an empty map.
     */
    public void ClientEventLog_AppsFlyer(String eventName, String propertyJson) {
        Map<String, Object> eventValues = new HashMap<String, Object>();

        try {
            JSONObject properties = new JSONObject(propertyJson);
            Iterator<String> iterator = properties.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                eventValues.put(key, properties.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        logEvent(eventName, eventValues);
    }

    /**
     * The two senders are in separate try blocks so a failure in AppsFlyer cannot stop the
     * Firebase event. Firebase gets only the event name, without properties.
     */
    private void logEvent(String eventName, Map<String, Object> eventValues) {
        try {
            AppsFlyerLib.getInstance().logEvent(this, eventName, eventValues);
        } catch (Exception e) {
            Log.d(TAG, "AppsFlyer 事件统计异常", e);
        }

        try {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(eventName, null);
            }
        } catch (Exception e) {
            Log.d(TAG, "Firebase 事件统计异常", e);
        }
    }

    public void ShowRewardedVideoAd(String codeId) {

    }

    public void PingUrls(String urls, String callback)
    {

    }

    public void ContactCustomerService(String type) {
        Log.i(TAG, "ContactCustomerService serviceName=" + type);

        // Only "userCenter" opens anything, on the UI thread. Other types are only logged.
        if(type.equals("userCenter")) {
            runOnUiThread( ()-> BELSANO.getInstance().userCenter());
        }
    }

    /**
     * Returns null for a null or missing file. The authority string must match a FileProvider
     * declared in the manifest, or getUriForFile throws IllegalArgumentException.
     */
    public static Uri getUriFromFile(Context context, File file) {
        Uri uri = null;
        if (file != null && file.exists()) {
            uri = FileProvider.getUriForFile(context, "com.demo.sharetaptap.fileprovider", file);
        }
        return uri;
    }

    public void OpenBrowser(String url)
    {
        // Null or empty URLs are ignored. Otherwise the system picks the app that handles
        // ACTION_VIEW for the parsed URI.
        if(TextUtils.isEmpty(url))
        {
            return;
        }

        //启动浏览器
        Intent action = new Intent();
        action.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        action.setData(uri);
        startActivity(action);
    }


    /**
     * Adds "success" to a JSON string reply. If result is not valid JSON, it is wrapped as
     * {"success":"false","result":...}, whatever the success argument. For example, "abc" with
     * true sends {"success":"false","result":"abc"}.
     */
    private void HandleCallback(boolean success, String result, String funcName)
    {
        if (result.isEmpty())
            result = "{}";

        try {
            JSONObject json = new JSONObject(result);

            Log.i(TAG, "HandleCallback result=" + result);
            json.put("success", success ? "true" : "false");

            UnityPlayer.UnitySendMessage(UnityObjName, funcName, json.toString());
        } catch (JSONException e) {
            JSONObject object = new JSONObject();
            try {
                object.put("success", "false");
                object.put("result", result);

                UnityPlayer.UnitySendMessage(UnityObjName, funcName, object.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
                Log.e(TAG, "HandleCallback result=" + result);
            }
        }
    }

    private void HandleCallback(boolean success, String funcName) {
        HandleCallback(success, new HashMap<String, String>(), funcName);
    }

    /**
     * Writes "success" into the caller's own map before serialising, so that map is changed.
     * Values are sent as strings, such as {"success":"true"}.
     */
    private void HandleCallback(boolean success, Map<String, String> extra, String funcName)
    {
        if (extra == null)
            extra = new HashMap<>();

        Log.i(TAG, "HandleCallback result=" + extra);
        extra.put("success", success ? "true" : "false");
        UnityPlayer.UnitySendMessage(UnityObjName, funcName, new JSONObject(extra).toString());
    }

    /**
     * Sets the init flag from the argument, records a success or failure analytics event, and
     * sends the extra string to Unity under "result".
     */
    private void OnInit(boolean success, String extra) {
        Map<String, String> result = new HashMap<>();
        result.put("result", extra);
        isSDKInit = success;

        if (success) {
            SThinkingAnalyticsManager.getInstance().track("Login_SDKInitSuccess");
        } else {
            SThinkingAnalyticsManager.getInstance().track("Login_SDKInitFail");
        }

        HandleCallback(success, result, "OnSDKInit");
    }

    private void OnLogin(boolean success, String extra)
    {
        HandleCallback(success, extra, "OnSDKLogin");
    }

    private void OnChangeAccount(boolean success, String extra)
    {
        HandleCallback(success, "OnSDKChangeAccount");
    }

    private void OnPay(boolean success, String extra)
    {
        HandleCallback(success, extra, "OnSDKPay");
    }

    private void OnNotifySDKPayVerify(String orderNo) {
        Log.i(TAG, "OnNotifySDKPayVerify param=" + orderNo);
        // Sends the order number raw, not wrapped in JSON like the HandleCallback replies.
        UnityPlayer.UnitySendMessage(UnityObjName, "OnNotifySDKPayVerify", orderNo);
    }

    private void OnAntiAddiction(boolean result)
    {
        HandleCallback(result, "OnSDKAntiAddiction");
    }

    private void OnExit()
    {
        UnityPlayer.UnitySendMessage(UnityObjName, "OnSDKExit", "");
    }

    // 暂停后很快恢复时，在下一次恢复时强制暂停 Unity 播放器以刷新
    void CheckNeedRefresh()
    {
        // The gap since the last pause decides the case. A pause at t=1000 and a resume at t=1150
        // give 150, which is under 200, so the flag is set. Before any pause, prePauseTime is 0
        // and the gap is huge.
        long passPause = System.currentTimeMillis() - prePauseTime;
        Log.i(TAG,"-----用户 onResume PauseTime =" + passPause);

        if (passPause < 200) {
            Log.i(TAG,"----- 用户 onResume Need ForceRefreshResume");
            bForceRefreshNextResume = true;
            // The quick resume itself is not refreshed. The refresh is deferred to the next resume
            // that follows a longer pause.
            return;
        }

        if (bForceRefreshNextResume) {
            bForceRefreshNextResume = false;
            // Pausing here, just before super.onResume, makes UnityPlayerActivity run a full pause
            // and resume cycle on the player.
            mUnityPlayer.pause();
            Log.i(TAG,"----- 用户 onResume Do ForceRefreshResume");
        }
    }

    void registeLuaReceiver() {
        // Runs each non-empty "luaCode" extra as script text through the Unity object's DoString
        // method. Intents without extras or with an empty code are ignored.
        luaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle == null)
                    return;
                String luaCode = bundle.getString("luaCode");
                if (luaCode == null || luaCode.isEmpty())
                    return;

                UnityPlayer.UnitySendMessage(UnityObjName, "DoString", luaCode);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(luaAction);
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from inside this app reach the
        // receiver.
        ContextCompat.registerReceiver(this, luaReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    void unregisterLuaReceiver() {
        // The null check and reset make a second call, or a call before registration, do nothing
        // instead of throwing.
        if (luaReceiver != null) {
            unregisterReceiver(luaReceiver);
            luaReceiver = null;
        }
    }
}
