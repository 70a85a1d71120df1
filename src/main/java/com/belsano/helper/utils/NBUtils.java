/*
 * Static helpers used across the SDK: logging gated by the loaded config, intents to external
 * apps, unit conversion, package and device information, version comparison, signing, and app
 * language. Several methods share code: getSPUuid stores its value through SharedPrefsUtil, and
 * HmacMd5, getMAC and getApkSha1 all format bytes through toHex. The language methods go through
 * MultiLanguages with the application context from BELSANOApplication. Most lookups turn failure
 * into an empty string or zero instead of throwing; getApkSha1 returns null instead.
 */
package com.belsano.helper.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.image.SharedPrefsUtil;
import com.belsano.main.BELSANOApplication;
import com.belsano.main.BelsaNoConfigLoader;
import com.belsano.ui.toast.ToastUtil;
import com.hjq.language.MultiLanguages;

import java.io.File;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 通用工具类
 */
public class NBUtils {

    // 仅在开启日志（ConstSDK.IS_OPEN_LOG）时输出
    public static void log(String tag, String msg) {
        if (BelsaNoConfigLoader.logOpen) {
            Log.d(tag, msg);
        }
    }

    // 用系统浏览器等外部应用打开链接
    public static void jumpUrl(Context context, String url) {
        jumpUrl(context, url, null);
    }

    // 打开失败时提示 errMsg
    public static void jumpUrl(Context context, String url, String errMsg) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets a context that is not an activity, such as the application, start the
            // viewer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            log("NBUtils", "jumpUrl failed: " + url + " " + e);
            // Failure is always logged, but a toast appears only when a message was given; the
            // one-argument overload passes null and so stays silent.
            if (errMsg != null) {
                ToastUtil.showShortToastCenter(errMsg);
            }
        }
    }

    public static float px2dp(int px) {
        // Uses the system display density rather than a context's: 300 px at density 3.0 gives
        // 100.0 dp.
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dpToPixels(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
        // 2.625 is 26.25 + 0.5, cast to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static PackageInfo getPackageInfo(Context context, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

    public static String getVersion(Context context) {
        try {
            return getPackageInfo(context, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, the version name is empty here and the
            // version code below is 0.
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getBundleID(Context context) {
        return context.getPackageName();
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isApkInDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // wifi / mobile / ethernet / none
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork is null when offline, and the capabilities lookup then gives null,
        // which is reported as "none".
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return "none";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "mobile";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        return "other";
    }

    public static long currentTimeStampSec() {
        return System.currentTimeMillis() / 1000;
    }

    public static void webViewSet(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Compatibility mode lets an https page load some http content, such as images, following
        // WebView's own rules.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    // 首次生成后保存在本地的设备 UUID
    public static String getSPUuid(Context context) {
        String uuid = SharedPrefsUtil.getString2(context, "NB_SP_UUID", "");
        // An empty string marks an id that was never stored. The first call generates a random
        // UUID and saves it, and later calls return the saved one until app data is cleared.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            SharedPrefsUtil.putString(context, "NB_SP_UUID", uuid);
        }
        return uuid;
    }

    // 按 "." 分段逐段按数字比较：v1 较新返回 >0，相同返回 0，较旧返回 <0（"1.10.0" 比 "1.9" 新）
    public static int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        // Missing segments count as 0, so "2.0" and "2" compare equal; a segment with no leading
        // digits, like "beta", also counts as 0.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0;
            int y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) {
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        // At most 9 digits are read, so the value stays below 1,000,000,000 and fits an int; "12b"
        // reads as 12.
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        // Keys come out in natural String order, which is lexicographic and case-sensitive, so
        // "a10" sorts before "a9".
        return new TreeMap<>(map);
    }

    // HmacMD5 签名（小写十六进制），失败返回 ""
    public static String HmacMd5(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
            // The 16-byte MD5 MAC becomes 32 lowercase hex characters; any exception, including
            // one from a null argument, gives "".
            return toHex(mac.doFinal(data.getBytes("UTF-8")), "");
        } catch (Exception e) {
            return "";
        }
    }

    private static String toHex(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The separator goes only between bytes, so {0x0A, 0xFF} with ":" gives "0a:ff", and
            // an empty array gives "".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // JSON 对象字符串转 Bundle（值按字符串存入）
    public static Bundle parseJsonStringBundle(String json) {
        Bundle bundle = new Bundle();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString stores every value as text: 5 becomes "5", true becomes "true" and a
                // nested object becomes its JSON text. Malformed input fails in the constructor
                // and returns an empty bundle.
                bundle.putString(key, object.optString(key));
            }
        } catch (JSONException e) {
            log("NBUtils", "parseJsonStringBundle: " + e.getMessage());
        }
        return bundle;
    }

    // 安装下载好的 APK（FileProvider 与 MainActivity.getUriFromFile 共用）
    public static void openApk(Activity activity, String filePath) {
        // The authority must match a FileProvider declared in the manifest; the content URI plus
        // the read grant below let the installer open the app's private file.
        Uri uri = FileProvider.getUriForFile(activity, "com.demo.sharetaptap.fileprovider", new File(filePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public static boolean isAllStringsNotEmpty(String... strings) {
        for (String s : strings) {
            // With no arguments the loop is skipped and the result is true; a single null or empty
            // string makes it false.
            if (s == null || s.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // APP 的 WebView UserAgent
    public static String getUa(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    // 由设备硬件信息生成的 UUID（同一设备不变）
    public static String getUUID() {
        // The id is a name-based UUID over fixed build fields, so it survives reinstalls and is
        // the same on devices whose build values match.
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(device.getBytes()).toString();
    }

    // 以下设备标识在无权限或系统不允许时返回 ""
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMeid(Context context) {
        try {
            String meid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getMeid();
            return meid == null ? "" : meid;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getImei(Context context, int slot) {
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei(slot);
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImei1(Context context) {
        // Slot index 0 is the first SIM slot and 1 the second.
        return getImei(context, 0);
    }

    public static String getImei2(Context context) {
        return getImei(context, 1);
    }

    // wlan0 的硬件地址
    public static String getMAC(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Only an interface named wlan0 with a hardware address counts; its bytes are
                // formatted as uppercase hex separated by colons, such as bytes 0a 1b giving
                // "0A:1B".
                if (ni.getName().equalsIgnoreCase("wlan0") && mac != null) {
                    return toHex(mac, ":").toUpperCase(Locale.ROOT);
                }
            }
        } catch (Exception e) {
            log("NBUtils", "getMAC: " + e.getMessage());
        }
        return "";
    }

    // 渠道号：清单 meta-data CHANNEL_VALUE
    public static String getCHID(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.get("CHANNEL_VALUE") != null) {
                // The meta-data value may be stored as a number or a string; String.valueOf gives
                // text either way, so an integer 1001 becomes "1001".
                return String.valueOf(metaData.get("CHANNEL_VALUE"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            log("NBUtils", "getCHID: " + e.getMessage());
        }
        return "";
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // 签名证书 SHA1，大写十六进制以 ":" 分隔（如 E6:77:F6:...）
    public static String getApkSha1(Context context) {
        try {
            // Only the first signing certificate is hashed; any failure returns null, unlike the
            // empty string the other lookups use.
            byte[] cert = getPackageInfo(context, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            return toHex(MessageDigest.getInstance("SHA1").digest(cert), ":").toUpperCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "text" is the clip's description, not its content.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, null);
        // NEW_TASK is needed when the context is not an activity; a null title leaves the
        // chooser's heading to the system.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    // ---------------- 语言（交给 MultiLanguages） ----------------

    public static Locale getAppLanguage() {
        // Uses the application context, so callers need not pass one.
        return MultiLanguages.getAppLanguage(BELSANOApplication.getAppContext());
    }

    // 应用语言字符串，格式同 Locale.toString()（如 zh_CN），与请求参数 lang 一致
    public static String getAppLanguageString() {
        return getAppLanguage().toString();
    }

    public static Locale getSystemLanguage() {
        return MultiLanguages.getSystemLanguage(BELSANOApplication.getAppContext());
    }

    // 设置应用语言，返回语种是否改变
    public static boolean setAppLanguage(Context context, Locale locale) {
        return MultiLanguages.setAppLanguage(context, locale);
    }

    // 清除应用语言改为跟随系统，返回语种是否改变
    public static boolean followSystemLanguage(Context context) {
        return MultiLanguages.clearAppLanguage(context);
    }
}
