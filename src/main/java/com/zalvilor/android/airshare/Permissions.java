/*
 * Builds the app's cloud-messaging permission name from its application id.
 */
package com.zalvilor.android.airshare;

public final class Permissions {

    public static final class C2dmPermission {
        public static final String PERMISSION = BuildConfig.APPLICATION_ID + ".permission.C2D_MESSAGE";
    }
}
