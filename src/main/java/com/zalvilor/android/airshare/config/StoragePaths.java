/*
 * Holds fixed paths, API path fragments and contact details, and resolves storage directories,
 * creating them when they are missing.
 */
package com.zalvilor.android.airshare.config;

import android.os.Environment;

import com.zalvilor.android.airshare.SmartShare;

import java.io.File;

public class StoragePaths {

    public final static String contactsPathSuffix = "/contacts";
    public static final String apkFileName = "hiShare.apk";

    public static final String updateApiPath = "commons/api/update";
    public static final String tokenApiPath = "commons/api/getTk";
    public static final String shareApiPath = "commons/api/share";
    public static final String feedbackApiPath = "commons/api/feedback";

    public static final String supportEmail = "contact@mail.example";
    public static final String facebookUrl = "https://www.facebook.com/ExampleApp";
    public static final String twitterUrl = "https://twitter.com/ExampleApp";

    private static String basePath;
    /**
     * Read once when the class loads, from the external storage root plus /Hi Share.
     */
    private static final String defaultShareDir = Environment.getExternalStorageDirectory().toString() + "/Hi Share";

    public static String resolvePath(String path) {
        // Plain concatenation: base /data with path /x gives /data/x, and before setBasePath runs
        // the prefix is the text null.
        return basePath + path;
    }

    public static void setBasePath(String basePath) {
        StoragePaths.basePath = basePath;
    }

    public static String getShareDir() {
        String path = defaultShareDir;
        File file = new File(path);
        if (!file.exists()) {
            // A failed mkdirs is ignored and the path is still returned.
            file.mkdirs();
        }
        return path;
    }

    public static String getContactsCacheDir() {
        // The contacts subfolder of the app's cache directory.
        String path = SmartShare.getInstance().getCacheDir().getAbsolutePath() + contactsPathSuffix;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }
}
