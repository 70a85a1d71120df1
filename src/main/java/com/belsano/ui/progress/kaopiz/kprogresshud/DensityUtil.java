package com.belsano.ui.progress.kaopiz.kprogresshud;

import android.content.Context;

abstract class DensityUtil {

    private static float density;

    /**
     * Convert the dp value to the corresponding px size
     * @param dpValue The value you want to display on the screen
     * @param context context environment
     * @return Conversion result
     */
    public static int dpToPx(float dpValue, Context context) {
        // Density comes from the first context passed in and is cached for the process.
        if (density == 0) {
            density = context.getResources().getDisplayMetrics().density;
        }
        // Truncates: 3 dp at density 2.75 is 8.25, which gives 8 px.
        return (int) (dpValue * density);
    }

}
