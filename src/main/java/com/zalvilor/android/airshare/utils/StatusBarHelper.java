/*
 * Tints the system bars by adding a plain coloured View to the window's decor view, pinned to the
 * top for the status bar or the bottom for the navigation bar. Each bar's tinting must be switched
 * on before its set…Resource call, or that call does nothing. The tint view is found again by its
 * tag, so later calls only recolour it.
 */
package com.zalvilor.android.airshare.utils;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Tints the status and navigation bars of a window whose bars are translucent, by drawing a
 * coloured view of each bar's height behind it.
 */
public class StatusBarHelper {

    private final Activity activity;
    private boolean statusBarTintEnabled;
    private boolean navigationBarTintEnabled;

    public StatusBarHelper(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarTintEnabled = enabled;
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        navigationBarTintEnabled = enabled;
    }

    /**
     * changeFontColor asks for light status bar icons over the tint.
     */
    public void setStatusBarTintResource(int colorRes, boolean changeFontColor) {
        // Both flags start false, so tinting is off until enabled.
        if (statusBarTintEnabled) {
            tint("status_bar_tint", ScreenUtils.getStatusBarHeight(activity), Gravity.TOP, colorRes);
            if (changeFontColor) {
                View decor = activity.getWindow().getDecorView();
                // Clears only the light-status-bar flag and keeps every other system UI flag
                // already set on the decor view.
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    public void setNavigationBarTintResource(int colorRes) {
        if (navigationBarTintEnabled) {
            tint("navigation_bar_tint", ScreenUtils.getNavigationBarHeight(activity), Gravity.BOTTOM, colorRes);
        }
    }

    /**
     * The height is fixed when the view is first added; a later call with another height only
     * changes the colour. A height of 0, when the platform lacks the dimension, adds an invisible
     * strip.
     */
    private void tint(String tag, int height, int gravity, int colorRes) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View tintView = decor.findViewWithTag(tag);
        if (tintView == null) {
            tintView = new View(activity);
            tintView.setTag(tag);
            // The decor view is a FrameLayout, so the gravity in these params puts the strip
            // against the top or bottom edge.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            params.gravity = gravity;
            decor.addView(tintView, params);
        }
        tintView.setBackgroundColor(ContextCompat.getColor(activity, colorRes));
    }
}
