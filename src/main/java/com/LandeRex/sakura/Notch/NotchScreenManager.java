/*
 * Chooses one notch implementation when the class loads, based on the device's manufacturer
 * string, and answers notch-height queries through it as a string.
 */
package com.LandeRex.sakura.Notch;

import android.app.Activity;
import android.os.Build;

/**
 * Picks the INotchScreen of the device's maker. Makers without one report no notch ("0").
 */
public class NotchScreenManager {
    private static final NotchScreenManager instance = new NotchScreenManager();
    private final INotchScreen notchScreen;

    private NotchScreenManager() {
        // The manufacturer match is case-insensitive; any other maker leaves notchScreen null.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            notchScreen = new HuaweiNotchScreen();
        } else {
            notchScreen = null;
        }
    }

    public static NotchScreenManager getInstance() {
        return instance;
    }

    public String getNotchHight(Activity activity) {
        if (notchScreen != null && notchScreen.hasNotch(activity)) {
            return notchScreen.getNotchHight(activity);
        }
        return "0";
    }
}
