/*
 * Implements INotchScreen by reaching vendor notch classes through reflection, so it still runs on
 * devices that lack them. Each method swallows any Throwable: detection falls back to false,
 * height to "0", and the layout calls leave the window as it was. setDisplayInNotch and
 * setNotDisplayInNotch mirror each other. They add or clear the same flag on the window
 * attributes, then ask the window manager to lay out the decor view again.
 */
package com.LandeRex.sakura.Notch;

import android.app.Activity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class HuaweiNotchScreen implements INotchScreen {
    /**
     * Bit passed to addHwFlags and clearHwFlags on the reflected layout-params wrapper.
     */
    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    @Override
    public boolean hasNotch(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader classLoader = activity.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The Class object is passed as receiver, which reflection accepts only for a static
            // method; any failure leaves ret false.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Throwable e) {

        }

        return ret;
    }

    @Override
    public void setDisplayInNotch(Activity activity) {
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            Object layoutParamsEx = Class.forName("com.huawei.android.view.LayoutParamsEx").getConstructor(WindowManager.LayoutParams.class).newInstance(layoutParams);
            layoutParamsEx.getClass().getMethod("addHwFlags", int.class).invoke(layoutParamsEx, FLAG_NOTCH_SUPPORT);
            // The flag is only changed on the attributes object, and this relayout pushes it to
            // the window manager.
            window.getWindowManager().updateViewLayout(window.getDecorView(), window.getDecorView().getLayoutParams());
        } catch (Throwable e) {

        }
    }

    public static void setNotDisplayInNotch(Activity activity) {
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            Object layoutParamsEx = Class.forName("com.huawei.android.view.LayoutParamsEx").getConstructor(WindowManager.LayoutParams.class).newInstance(layoutParams);
            layoutParamsEx.getClass().getMethod("clearHwFlags", int.class).invoke(layoutParamsEx, FLAG_NOTCH_SUPPORT);
            window.getWindowManager().updateViewLayout(window.getDecorView(), window.getDecorView().getLayoutParams());
        } catch (Throwable e) {

        }
    }

    @Override
    public String getNotchHight(Activity activity) {
        int[] ret = {0, 0};
        try {
            ClassLoader classLoader = activity.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
            Log.e( "SakuraApp","ret[0]:"+ret[0]+"  ret[1]:"+ret[1]);
            // Only the second element is returned, as a float string: a result of {1080, 80} gives
            // "80.0".
            return Float.toString(ret[1]);
        } catch (Throwable e) {

        }

        return "0";
    }
}
