/*
 * Shows a long or short toast with the given text at the bottom, centre or top of the screen,
 * using the application context. All six methods share one static Toast: the first call creates
 * it, and later calls reuse it by replacing its text and gravity before showing it again. Each
 * method returns without showing anything when no application context is available.
 */
package com.belsano.ui.toast;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.belsano.main.BELSANOApplication;

public class ToastUtil {

    /**
     * Reused by every method, so a new message replaces the one on screen instead of stacking
     * another toast.
     */
    private static Toast toast;

    private static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 1.75 is 17.5,
        // which becomes 18.
        return (int) (dp * scale + 0.5f);
    }

    public static void showLongToastBottom(String content) {
        // No context means no toast can be made, so the call does nothing.
        if (BELSANOApplication.getAppContext() == null) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(BELSANOApplication.getAppContext(), content, Toast.LENGTH_LONG);
        } else {
            // An existing toast keeps the duration it was created with; only its text is replaced
            // here.
            toast.setText(content);
        }
        // The 64dp offset lifts the toast above the bottom edge of the screen.
        toast.setGravity(Gravity.BOTTOM, 0, dpToPx(BELSANOApplication.getAppContext(),64));
        toast.show();
    }

    public static void showLongToastCenter(String content) {
        if (BELSANOApplication.getAppContext() == null) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(BELSANOApplication.getAppContext(), content, Toast.LENGTH_LONG);
        } else {
            toast.setText(content);
        }
        // Centre placement needs no offset.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showLongToastTop(String content) {
        if (BELSANOApplication.getAppContext() == null) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(BELSANOApplication.getAppContext(), content, Toast.LENGTH_LONG);
        } else {
            toast.setText(content);
        }
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    /**
     * Same flow as the long version, but a newly created toast gets the short duration.
     */
    public static void showShortToastBottom(String content) {
        if (BELSANOApplication.getAppContext() == null) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(BELSANOApplication.getAppContext(), content, Toast.LENGTH_SHORT);
        } else {
            toast.setText(content);
        }
        toast.setGravity(Gravity.BOTTOM, 0, dpToPx(BELSANOApplication.getAppContext(),64));
        toast.show();
    }

    public static void showShortToastCenter(String content) {
        if (BELSANOApplication.getAppContext() == null) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(BELSANOApplication.getAppContext(), content, Toast.LENGTH_SHORT);
        } else {
            toast.setText(content);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Gravity is set on every call because the shared toast may still carry the position from a
     * different method.
     */
    public static void showShortToastTop(String content) {
        if (BELSANOApplication.getAppContext() == null) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(BELSANOApplication.getAppContext(), content, Toast.LENGTH_SHORT);
        } else {
            toast.setText(content);
        }
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }
}
