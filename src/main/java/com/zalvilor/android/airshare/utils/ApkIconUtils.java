/*
 * Lists the user-installed apps as AppInfo entries for sharing, with icons stored in the app cache
 * in files named after the package. It also answers small questions about packages, permissions,
 * build flags and layout direction. getUserApps filters the installed packages down to non-system
 * ones whose APK exists. cacheIcons and loadAppInfos both walk that list and share iconFileName,
 * so an icon saved by one is found by the other. The remaining methods are independent wrappers
 * around PackageManager, ContextCompat and intents.
 */
package com.zalvilor.android.airshare.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;

import com.zalvilor.android.airshare.bean.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for installed apps and APK files, and a few app-wide checks.
 */
public class ApkIconUtils {

    /**
     * Saves the icon of every installed app to the cache, where loadAppInfos finds it.
     */
    public static void cacheIcons(Context context) {
        PackageManager pm = context.getPackageManager();
        for (ApplicationInfo app : getUserApps(pm)) {
            // Calls loadIcon and writes one cache file for every user app, so the cost grows with
            // the number of installed apps.
            FileUtils.saveDrawable(app.loadIcon(pm), iconFileName(app));
        }
    }

    /**
     * The installed apps that the user added (not system apps), with their cached icons; an icon
     * not cached yet is saved now.
     */
    public static List<AppInfo> loadAppInfos(Context context) {
        PackageManager pm = context.getPackageManager();
        List<AppInfo> apps = new ArrayList<AppInfo>();
        for (ApplicationInfo app : getUserApps(pm)) {
            File apk = new File(app.sourceDir);
            AppInfo info = new AppInfo(apk.getAbsolutePath(), apk.length());
            // String.valueOf turns the CharSequence label into a String.
            String name = String.valueOf(app.loadLabel(pm));
            info.setAppName(name);
            // The display name gets an .apk suffix, e.g. the label Notes gives the display name
            // Notes.apk.
            info.setDisplayName(name + ".apk");
            info.setAppSize(FileUtils.formatFileSize(apk.length()));
            // An empty or null path means the icon is not cached, so the icon is saved now; the
            // first listing of a new app costs one extra loadIcon.
            String iconPath = FileUtils.findCacheFile(iconFileName(app));
            if (TextUtils.isEmpty(iconPath)) {
                iconPath = FileUtils.saveDrawable(app.loadIcon(pm), iconFileName(app));
            }
            info.setAppIconPath(iconPath);
            apps.add(info);
        }
        return apps;
    }

    /**
     * The apps whose name contains the text, ignoring case.
     */
    public static List<AppInfo> searchApps(Context context, String text) {
        List<AppInfo> found = new ArrayList<AppInfo>();
        for (AppInfo app : loadAppInfos(context)) {
            // Both sides are lowercased in the default locale, so "MAPS" matches "Maps" and an
            // empty text matches every app; a null text throws NullPointerException. Each search
            // reloads the full app list, icons included.
            if (app.getAppName().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
                found.add(app);
            }
        }
        return found;
    }

    private static List<ApplicationInfo> getUserApps(PackageManager pm) {
        List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            // Keeps only apps without FLAG_SYSTEM whose APK file is present; updated system apps
            // keep FLAG_SYSTEM and are left out too.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && app.sourceDir != null
                    && new File(app.sourceDir).exists()) {
                apps.add(app);
            }
        }
        return apps;
    }

    private static String iconFileName(ApplicationInfo app) {
        // Package names are unique, so each app maps to one cache file, e.g.
        // com.example.notes.png.
        return app.packageName + ".png";
    }

    /**
     * The icon of an APK file, or null when the file can't be parsed.
     */
    public static Drawable getApkIcon(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        // An archive that is not installed has no source path set; pointing both paths at the file
        // lets loadIcon read resources from it, otherwise the default icon comes back.
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        return info.applicationInfo.loadIcon(pm);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPermission(Context context, String permission) {
        return hasPermission(context, permission);
    }

    public static boolean isDebugBuild(Context context) {
        // True for builds marked debuggable in the manifest.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isRightToLeft(Context context) {
        // Decides from the default locale's script direction, e.g. Arabic or Hebrew give true.
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtl(Context context) {
        return isRightToLeft(context);
    }

    /**
     * Whether the user still has to allow this app to install packages: true only on API 26 and
     * above while that permission is not given.
     */
    public static boolean canInstallUnknownApps(Context context) {
        return Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls();
    }

    public static void openInstallSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-activity context start the viewer; with no app for the URL,
        // startActivity throws ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
