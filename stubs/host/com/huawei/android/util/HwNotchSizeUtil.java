// Test stand-in for EMUI's HwNotchSizeUtil (on Huawei phones only): the notch {width, height} a test sets, or none.
package com.huawei.android.util;

public class HwNotchSizeUtil {
    public static int[] notchSize;

    public static boolean hasNotchInScreen() {
        return notchSize != null;
    }

    public static int[] getNotchSize() {
        return notchSize;
    }
}
