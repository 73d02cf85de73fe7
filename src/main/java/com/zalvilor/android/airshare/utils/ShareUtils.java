/*
 * Opens the running package's own listing through a market URI.
 */
package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareUtils {

    /**
     * Opens this app's page in the store app.
     */
    public static void openVendingPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.setPackage("com.android.vending");
        // Required when the context is not an activity, which cannot start one without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
