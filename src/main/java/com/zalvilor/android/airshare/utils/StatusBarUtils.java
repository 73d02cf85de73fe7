/*
 * Makes an activity's window translucent under the status bar and tints the status and navigation
 * bars through StatusBarHelper, with the default variant using the primary dark color and no font
 * color change.
 */
package com.zalvilor.android.airshare.utils;

import android.app.Activity;
import android.os.Build;

import com.zalvilor.android.hishare.R;

public class StatusBarUtils {
    public static void applyDefaultStatusBar(Activity activity) {
        applyStatusBar(activity, R.color.colorPrimaryDark, false);
    }

    public static void applyStatusBar(Activity activity, int color, boolean changeFontColor) {
        // Below API 19 the method does nothing, so the bars keep the theme's colors.
        if (Build.VERSION.SDK_INT >= 19) {
            // FLAG_TRANSLUCENT_STATUS
            activity.getWindow().addFlags(67108864);
            StatusBarHelper statusBar = new StatusBarHelper(activity);
            statusBar.setStatusBarTintEnabled(true);
            statusBar.setNavigationBarTintEnabled(true);
            // The changeFontColor flag travels to the helper together with the status bar color
            // resource, while the navigation bar always gets black.
            statusBar.setStatusBarTintResource(color, changeFontColor);
            statusBar.setNavigationBarTintResource(R.color.black);
        }
    }
}
