/*
 * Wraps one ThinkingAnalyticsSDK instance behind a lazily created shared manager so the app can
 * report events through one object. init must run first: it checks the app id and server URL,
 * confirms the SDK config class can be loaded, builds a config in debug or normal mode with a UTC
 * default time zone, and stores the SDK instance in taInstance. It then applies any distinct id
 * set earlier, turns on automatic event collection and sends a one-time activation event. Every
 * other method returns early, or returns null or an empty string, while taInstance is null, so
 * calls made before a successful init are dropped without error. setDebug and setDistinctId only
 * affect the SDK if they are called before init.
 */
package com.s.track.shushu;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.TDFirstEvent;
import cn.thinkingdata.android.TDPresetProperties;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SThinkingAnalyticsManager {
    private static final String TAG = "SThinkingAnalyticsManager";

    private Context mContext;

    private static SThinkingAnalyticsManager manager;

    private boolean isDebug = false;

    private String distinctId;

    /**
     * Created on the first call with no locking; every caller after that gets the same object.
     */
    public static SThinkingAnalyticsManager getInstance() {
        if (manager == null) {
            manager = new SThinkingAnalyticsManager();
        }

        return manager;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public void init(Context context, String appId, String taURL) {
        mContext = context;
        // Returning here leaves taInstance unchanged, so after a failed first init every tracking
        // call becomes a no-op.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(taURL)) {
            Log.e(TAG, "-------------- 数数初始化失败 请配置 appId serverUrl");
            return;
        }

        try {
            // If this class cannot be loaded, taInstance is cleared and init stops, so later calls
            // do nothing.
            Class.forName("cn.thinkingdata.android.TDConfig");

        } catch (Exception e) {
            Log.e(TAG, "ThinkingAnalyticsSDK未添加");
            taInstance = null;
            return;
        }

        Log.d(TAG, "ThinkingAnalyticsSDK初始化");
        TDConfig dc = TDConfig.getInstance(context, appId, taURL);
        // isDebug is read only here, so a later setDebug call does not change the mode.
        dc.setMode(isDebug ? TDConfig.ModeEnum.DEBUG: TDConfig.ModeEnum.NORMAL);

        // Events tracked without an explicit time zone are stamped against UTC.
        dc.setDefaultTimeZone(TimeZone.getTimeZone("UTC"));
        taInstance = ThinkingAnalyticsSDK.sharedInstance(dc);

        // Only an id stored before init reaches the SDK here; setDistinctId does not forward an id
        // set after init.
        if (distinctId != null && !TextUtils.isEmpty(distinctId)) {
            taInstance.identify(this.distinctId);
        }

        enableAutoTrack();
        deviceActiviate();
        Log.i(TAG, "-------数数初始化成功-------");
    }


    public void setDistinctId(String distinctId) {
        this.distinctId = distinctId;
    }

    /**
     * Stays null until init succeeds; each wrapper method checks it before calling into the SDK.
     */
    public ThinkingAnalyticsSDK taInstance;

    /**
     * 开启自动采集事件
     */
    public void enableAutoTrack() {
        if (taInstance == null) {
            return;
        }

        // 自动追踪
        List<ThinkingAnalyticsSDK.AutoTrackEventType> eventTypeList = new ArrayList<>();
        // App 启动事件
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
        // App 安装事件
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
        // App 退出/后台事件
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
        // App 崩溃事件
        eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
        // Turns on collection of the four listed types: start, install, end and crash.
        taInstance.enableAutoTrack(eventTypeList);
    }

    /**
     * 激活事件
     */
    public void deviceActiviate() {
        if (taInstance == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // Formats with the device's default time zone, not the UTC default given to the SDK
            // config, as year-month-day hour:minute:second.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            jsonObject.put("device_activate_time", simpleDateFormat.format(new Date(System.currentTimeMillis())));
        } catch (JSONException e) {
            // If the put fails, the event is still sent with whatever properties were added.
            e.printStackTrace();
        }

        // Sent as a TDFirstEvent rather than through a plain track call.
        taInstance.track(new TDFirstEvent("device_activate", jsonObject));
    }

    /**
     * 登录成功
     *
     * @param uid uid
     */
    public void login(String uid) {
        if (taInstance == null) {
            return;
        }

        JSONObject properties = new JSONObject();
        try {
            // The uid only goes into this event's properties; the SDK account id is set separately
            // by enterGame.
            properties.put("uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        taInstance.track("sdk_login", properties);
    }

    public void userSet(JSONObject properties) {
        if (taInstance == null) {
            return;
        }

        // A null property object is ignored instead of being passed to the SDK.
        if (properties == null) {
            return;
        }
        taInstance.user_set(properties);
    }

    /**
     * 用游戏角色账号进行登录标记
     *
     * @param accountId 用户角色ID
     */
    public void enterGame(String accountId) {
        if (taInstance == null) {
            return;
        }
        // Sets the SDK account id that later events are attributed to.
        taInstance.login(accountId);
    }

    /**
     * 上报登出事件并登出当前账号
     */
    public void logout() {
        if (taInstance == null) {
            return;
        }

        // The logout event is tracked before the SDK logout, so it is still sent under the current
        // account.
        track("sdk_logout");
        taInstance.logout();
    }

    /**
     * 追踪事件
     *
     * @param eventName 事件Id
     */
    public void track(String eventName) {
        if (taInstance == null) {
            return;
        }

        taInstance.track(eventName);
    }

    /**
     * 追踪带属性的事件
     *
     * @param eventName  事件Id
     * @param properties 参数
     */
    public void track(String eventName, JSONObject properties) {
        if (taInstance == null) {
            return;
        }

        taInstance.track(eventName, properties);
    }

    /**
     * 可以自己指定发生的时间 * time参数注意是 Date类型
     *
     * @param eventName  事件Id
     * @param properties 参数
     * @param time       发生时间
     */
    public void track(String eventName, JSONObject properties, Date time) {
        if (taInstance == null) {
            return;
        }
        taInstance.track(eventName, properties, time);
    }

    /**
     * 可以自己指定发生的时间 * time参数注意是 Date类型
     *
     * @param eventName    事件Id
     * @param properties   参数
     * @param time         发生时间
     * @param defaultTimeZone 指定时区的发生时间
     */
    public void track(String eventName, JSONObject properties, Date time, TimeZone defaultTimeZone) {
        if (taInstance == null) {
            return;
        }

        // The given time zone applies to this event instead of the UTC default set in init.
        taInstance.track(eventName, properties, time, defaultTimeZone);
    }

    /**
     * 对事件开始计时
     *
     * @param eventName 事件Id
     */
    public void timeEvent(String eventName) {
        if (taInstance == null) {
            return;
        }

        taInstance.timeEvent(eventName);
    }

    /**
     * 返回当前预制属性
     *
     * @return 预制属性
     */
    public TDPresetProperties getProperties() {
        // Returns null before init.
        if (taInstance != null) {
            return taInstance.getPresetProperties();
        }
        return null;
    }

    /**
     * 获取数数预制属性
     *
     * @return 预制属性
     */
    public JSONObject getPresetProperties() {
        TDPresetProperties presetProperties = getProperties();
        if (taInstance == null || presetProperties == null) {
            return null;
        }

        // Starts from the SDK's event preset properties and then adds app and library keys.
        JSONObject jsonObject = presetProperties.toEventPresetProperties();
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info;
            String packageName = mContext.getPackageName();
            // API 33 and above use the PackageInfoFlags overload; older versions use the int flag
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                info = manager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
            } else {
                info = manager.getPackageInfo(packageName, 0);
            }
            // Adds or overwrites the app version, library name and fixed library version keys.
            jsonObject.put("#app_version", info.versionName);
            jsonObject.put("#lib", "Android");
            jsonObject.put("#lib_version", "2.8.1.1");

        } catch (Exception e) {
            // If the package lookup fails, the JSON is returned without the keys that were not yet
            // added.
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * 获取当前访客的distinctID
     */
    public String getDistinctID() {
        // Returns an empty string rather than null before init.
        if (taInstance == null) {
            return "";
        }
        return taInstance.getDistinctId();
    }
}
