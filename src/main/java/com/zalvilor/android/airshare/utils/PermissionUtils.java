/*
 * Asks for runtime permissions and runs a callback once they are held, keeping the waiting
 * callback in a static map keyed by step, which is also the request code. Step 1 shows a dialog
 * whose confirm button opens the write-settings screen. Any other step goes through the platform
 * permission request. A denied or cancelled step leaves its callback waiting in the map, and it
 * never runs unless a later result grants it.
 */
package com.zalvilor.android.airshare.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.View;

import com.zalvilor.android.airshare.dialog.PermissionSystemDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions in two steps. Step 0 asks for the given permissions; step 1 asks for the
 * system-settings permission that the hotspot needs. The callback runs as soon as its step is
 * granted: at once, or when the activity routes the result back here.
 */
public class PermissionUtils {

    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * One waiting callback per step; a new request for the same step replaces the earlier one, and
     * an entry is removed only when its step is granted.
     */
    private static final SparseArray<ActivityCallback> pending = new SparseArray<ActivityCallback>();

    public static void requestPermissions(int step, Activity activity, ActivityCallback callback, String... permissions) {
        // Step 1 ignores the permissions argument and checks only isAllowed.
        if (step == 1) {
            if (isAllowed(activity)) {
                callback.onActivityEnter(activity);
            } else {
                pending.put(step, callback);
                showSystemSettingsDialog(activity, step);
            }
            return;
        }
        // Only permissions not yet held are requested; when all are held, the callback runs
        // synchronously inside this call.
        List<String> missing = missing(activity, permissions);
        if (missing.isEmpty()) {
            callback.onActivityEnter(activity);
        } else {
            pending.put(step, callback);
            // The step doubles as the request code, so onRequestPermissionsResult can find the
            // callback by it.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), step);
        }
    }

    private static void showSystemSettingsDialog(final Activity activity, final int step) {
        final PermissionSystemDialog dialog = new PermissionSystemDialog(activity);
        dialog.show(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.initView();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                // step is always 1 here, so the return from the settings screen reaches
                // onActivityResult with requestCode 1.
                activity.startActivityForResult(intent, step);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling leaves the step's callback in pending without running it.
                dialog.initView();
            }
        });
    }

    /**
     * Called by the activity with the result of a step-0 request.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        ActivityCallback callback = pending.get(requestCode);
        // Step 1's callback is left for onActivityResult; a code with no waiting callback is
        // ignored.
        if (callback == null || requestCode == 1) {
            return;
        }
        // A single denied permission returns here, and the callback stays in pending without
        // running.
        for (int result : grantResults) {
            if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        pending.remove(requestCode);
        callback.onActivityEnter(activity);
    }

    /**
     * Called by the activity when the system-settings screen of step 1 returns.
     */
    public static void onActivityResult(Activity activity, int requestCode) {
        ActivityCallback callback = pending.get(requestCode);
        // Runs the callback only if the user actually turned the setting on; otherwise it stays
        // pending.
        if (requestCode == 1 && callback != null && isAllowed(activity)) {
            pending.remove(requestCode);
            callback.onActivityEnter(activity);
        }
    }

    public static boolean hasPermission(Context context, String... permissions) {
        return missing(context, permissions).isEmpty();
    }

    private static List<String> missing(Context context, String... permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            // Checks one by one through ApkIconUtils.hasPermission; with no permissions given
            // nothing is missing, so hasPermission() with no arguments is true.
            if (!ApkIconUtils.hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Whether the app may change system settings, which opening the hotspot needs.
     */
    public static boolean isAllowed(Context context) {
        // canWrite exists from API 23; below that the check returns true without calling it.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(context);
    }

    /**
     * Runs when a step is granted.
     */
    public static class ActivityCallback {
        public void onActivityEnter(Activity activity) {
        }
    }

    public static class ActivityEnterCallbackBase extends ActivityCallback {
    }
}
