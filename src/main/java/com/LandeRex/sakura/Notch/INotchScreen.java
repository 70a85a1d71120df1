/*
 * Contract for per-device notch detection, in-notch layout and notch height lookup.
 */
package com.LandeRex.sakura.Notch;

import android.app.Activity;

public interface INotchScreen {
    boolean hasNotch(Activity activity);

    void setDisplayInNotch(Activity activity);

    String getNotchHight(Activity activity);
}
