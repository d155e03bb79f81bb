/*
 * Reads screen size and status bar height from the resources' display metrics.
 */
package com.android.utils;

import android.app.Activity;
import android.content.Context;

/** Screen measures. */
public class DeviceInfo {

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // A missing platform dimen gives identifier 0, and the method returns 0 for it.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
