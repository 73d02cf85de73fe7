/*
 * Reads display size in pixels, and the platform's status and navigation bar heights looked up by
 * resource name. It also gives the device ids and version string sent with requests.
 */
package com.zalvilor.android.airshare.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;

/**
 * Screen sizes, system bar heights and the device and version ids sent with requests.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        return getSystemDimension(activity, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    /**
     * getIdentifier returns 0 when the platform has no dimension of that name, so a missing bar
     * height reads as 0 instead of throwing.
     */
    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * The Android id first, then the hardware model; neither is null.
     */
    public static String[] getDeviceIds(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Order matters to callers: index 0 is the Android id, index 1 the model.
        return new String[] {androidId == null ? "" : androidId, Build.MODEL};
    }

    public static String getVersion(Context context) {
        return ApkIconUtils.getVersionName(context);
    }
}
