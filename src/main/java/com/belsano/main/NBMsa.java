/*
 * Caches the device OAID in the private "BELSANO_MSA" preferences. MsaInit calls MdidSdkHelper
 * only when nothing is cached, and stores the ID only if the callback reports support and a
 * non-null supplier. getOAID reads that cache and returns "" when the key is missing or reading
 * fails. A value appears there only after the callback has run.
 */
package com.belsano.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;

/**
 * 移动安全联盟获取oaid 参数调用类
 */
public class NBMsa {
    private static final String TAG = "NBMsa";

    protected static void MsaInit(Context context) {
        Log.d(TAG,"调用了 MsaInit");
        String oaid = getOAID(context);
        // A cached non-empty OAID skips the helper call, so each device queries it at most until
        // the first successful store.
        if (oaid == null || oaid.equals("")){
            try {
                // The editor is created before the callback so the lambda can write through it.
                SharedPreferences.Editor editor = context.getSharedPreferences("BELSANO_MSA", Context.MODE_PRIVATE).edit();
                MdidSdkHelper.InitSdk(context, true, (isSupport, idSupplier) -> {
                    if (idSupplier == null || !isSupport){
                        Log.d(TAG,"idSupplier为空或isSupported = " + isSupport + ",此机型可能不支持获取oaid相关参数。");
                    }else{
                        editor.putString("oaid",idSupplier.getOAID());
                        editor.apply();
                        Log.d(TAG,"获取oaid时,此机型支持获取：" + idSupplier.getOAID());
                    }
                });
            }catch (Exception e) {
                Log.d(TAG, "获取oaid失败。获取时发生了异常:" + e);
            }
        }
    }

    protected static String getOAID(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("BELSANO_MSA", Context.MODE_PRIVATE);
            return prefs.getString("oaid", "");
        }catch (Exception e){
            Log.d(TAG,"获取oaid时发生异常。");
            return "";
        }
    }
}
