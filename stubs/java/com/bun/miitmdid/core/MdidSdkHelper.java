// Stand-in for the MSA OAID SDK's MdidSdkHelper (not served here): this device gives no OAID, so InitSdk answers
// unsupported through the listener and its return code.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        System.out.println("MdidSdkHelper InitSdk " + isGetOAID + " unsupported");
        listener.OnSupport(false, null);
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
