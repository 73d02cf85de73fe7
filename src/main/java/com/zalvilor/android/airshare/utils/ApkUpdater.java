/*
 * Checks a remote endpoint for a newer app version, rations prompts for forced updates, then
 * downloads the APK through the system DownloadManager and opens the package installer for it. A
 * check starts from showUpdateDialogIfNeeded and runs as an UpdateCheckTask on one background
 * thread. That task stores the server's version in latestVersion and hands the update data to an
 * UpdateCallback. The caller later passes the URL to downloadApk, which registers a
 * DownloadObserver to retry failed downloads and a DownloadCompleteReceiver to install finished
 * ones. The download id, the version stored against it and the prompt counters all live in
 * PrefsUtils string values, so state survives restarts.
 */
package com.zalvilor.android.airshare.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.bean.UpdateInfo;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.airshare.network.HttpClient;
import com.zalvilor.android.airshare.network.NameValuePair;
import com.zalvilor.android.hishare.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApkUpdater {
    /**
     * Cap on forced-update prompts per server version, checked both in shouldPromptUpdate and
     * before it in UpdateCheckTask.run.
     */
    private static final int MAX_PROMPT_COUNT = 3;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_PAUSED = 2;
    private static final int RESULT_OK = 0;
    private static final int RESULT_CANCELED = 1;
    /**
     * Holds the id of the last enqueued download as a decimal string; an empty string means no
     * download is remembered.
     */
    private static final String DOWNLOAD_TASK_ID_KEY = "APK_DOWN_LAODTASK_ID";
    /**
     * A single thread runs update checks one at a time, in submission order, off the caller's
     * thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Registered with descendants, so the observer hears about changes to any row under this URI,
     * not only its own download.
     */
    private static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/");
    /**
     * Written by UpdateCheckTask on the executor thread and read by downloadApk; it stays null
     * until a check in this process gets a version from the server.
     */
    private static String latestVersion;
    /**
     * At most one completion receiver is registered at a time; both teardown paths clear this slot
     * under the ApkUpdater class lock.
     */
    private static BroadcastReceiver downloadReceiver;
    /* 更新统计------------------------- */
    private static final String UPDATE_APK_TIMES_KEY = "UpdateApkTimes";
    /**
     * Milliseconds of the last forced prompt, stored as a string; "0" means no prompt has been
     * shown yet.
     */
    private static final String UPDATE_APK_TIME_KEY = "updateAPkTime";
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Set to the server version once its prompt count reaches MAX_PROMPT_COUNT, and removed when a
     * version with no stored count arrives.
     */
    private static final String CURRENT_WITHOUT_SHOW_UPDATE_VERSION_KEY = "CURRENT_WITHOUT_SHOW_UPDATE_VERSION";

    /**
     * Starts a background update check only when the launching intent carries a true
     * "ShowUpdateDialog" extra and the permission checks pass; otherwise it returns without doing
     * anything.
     */
    public static void showUpdateDialogIfNeeded(Activity activity, UpdateCallback callback) {
        Intent intent = activity.getIntent();
        if (intent == null || !intent.hasExtra("ShowUpdateDialog")
                || !intent.getBooleanExtra("ShowUpdateDialog", false)) {
            return;
        }
        if (!PermissionUtils.hasPermission(activity, PermissionUtils.PERMISSIONS) || !PermissionUtils.isAllowed(activity)) {
            return;
        }

        // The task keeps the application context rather than the activity, so a queued check does
        // not hold on to the screen.
        executor.execute(new UpdateCheckTask(activity.getApplicationContext(), callback));
    }

    /**
     * Reuses or discards the previous download before enqueuing a new one. A finished APK whose
     * stored version equals latestVersion is installed instead of being downloaded again. A
     * finished APK of another version, or a failed one, is removed and its stored id cleared. Any
     * other state leaves the old entry and enqueues a fresh download.
     */
    public static void downloadApk(String apkUrl, Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Object storedId = PrefsUtils.getValue(DOWNLOAD_TASK_ID_KEY, "");
        if (storedId != null && !TextUtils.isEmpty(storedId.toString())) {
            // Throws NumberFormatException if the stored id is not a plain long; only downloadApk
            // and the failure paths write this key.
            long downloadId = Long.parseLong(storedId.toString());
            String type = dm.getMimeTypeForDownloadedFile(downloadId);
            if (!TextUtils.isEmpty(type) && "application/vnd.android.package-archive".equals(type)) {
                int currentDownloadState = getDownloadStatus(context, downloadId);
                if (currentDownloadState == DownloadManager.STATUS_SUCCESSFUL) {
                    String downloaedVersion = (String) PrefsUtils.getValue(downloadId + "", "");
                    // If latestVersion is still null here, neither install nor removal happens and
                    // execution falls through to a new download.
                    if (!TextUtils.isEmpty(downloaedVersion) && !TextUtils.isEmpty(latestVersion)) {
                        if (downloaedVersion.equals(latestVersion)) {
                            installApk(context, dm, downloadId);
                            return;
                        }

                        // Different version on disk: drop the file and its version entry so the
                        // new download takes over the single stored id.
                        dm.remove(downloadId);
                        PrefsUtils.removeValue(context, downloadId + "");
                        PrefsUtils.putValue(DOWNLOAD_TASK_ID_KEY, "");
                    }
                } else if (currentDownloadState == DownloadManager.STATUS_FAILED) {
                    dm.remove(downloadId);
                    PrefsUtils.putValue(DOWNLOAD_TASK_ID_KEY, "");
                }
            }
        }

        Uri uri = Uri.parse(apkUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Wi-Fi only and no roaming, so on mobile data the request stays queued until Wi-Fi is
        // available.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        String downloadingString = context.getString(R.string.update_notfiy_desc);
        request.setTitle(downloadingString);
        request.setDescription(downloadingString);
        request.setAllowedOverRoaming(false);
        // Always the same public Downloads file name, so each new download targets the same path.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Hi Share.apk");
        long downloadId = dm.enqueue(request);
        // Each download gets its own observer, which keeps the id and URL it needs to re-enqueue
        // after a failure.
        DownloadObserver observer = new DownloadObserver(null, downloadId, context, apkUrl);
        context.getContentResolver().registerContentObserver(DOWNLOADS_URI, true, observer);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        DownloadCompleteReceiver receiver = new DownloadCompleteReceiver(observer);
        // A receiver that is already registered is kept, so the new receiver and the observer it
        // would tear down are left unused.
        if (downloadReceiver == null) {
            downloadReceiver = receiver;
            context.registerReceiver(receiver, filter);
        }

        // The version is stored under the download id as key, so a later call can tell which
        // version a finished file holds.
        PrefsUtils.putValue(DOWNLOAD_TASK_ID_KEY, downloadId + "");
        PrefsUtils.putValue(downloadId + "", latestVersion);
    }

    /**
     * Returns the DownloadManager status for the id, or -1 when the file's MIME type is not an APK
     * or no row is found. As a side effect, a failed download is removed and the stored id
     * cleared.
     */
    private static int getDownloadStatus(Context context, long downloadId) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        String type = dm.getMimeTypeForDownloadedFile(downloadId);
        if (!TextUtils.isEmpty(type) && "application/vnd.android.package-archive".equals(type)) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(new long[]{downloadId});
            Cursor cursor = dm.query(query);
            int status = -1;
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex("status"));
                int reason = cursor.getColumnIndex("reason");
                switch (status) {
                    // On failure, cleanup runs and then control falls through the empty cases to
                    // the break; every other status only reports its value.
                    case DownloadManager.STATUS_FAILED:
                        dm.remove(downloadId);
                        PrefsUtils.putValue(DOWNLOAD_TASK_ID_KEY, "");
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_SUCCESSFUL:
                    case DownloadManager.STATUS_RUNNING:
                    default:
                        break;
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            return status;
        } else {
            return -1;
        }
    }

    /**
     * Allows at most MAX_PROMPT_COUNT prompts, at least one day apart. Example: count "1" and a
     * last prompt 25 hours ago pass the test, so the count becomes 2 and the time is reset to now.
     * With count "2", the next passing call raises it to 3, records the version as no longer
     * shown, and every later call returns false.
     */
    private static boolean shouldPromptUpdate(String latestVersion) {
        boolean shouldPromptUpdate = false;
        String updateApkTimesStr = (String) PrefsUtils.getValue(UPDATE_APK_TIMES_KEY, "0");
        String lastUpdateTimeStr = (String) PrefsUtils.getValue(UPDATE_APK_TIME_KEY, "0");
        if (!TextUtils.isEmpty(updateApkTimesStr) && !TextUtils.isEmpty(lastUpdateTimeStr)) {
            // A non-numeric stored value makes parseInt or parseLong throw here; nothing in this
            // method catches it.
            int updateTimes = Integer.parseInt(updateApkTimesStr);
            long lastUpdateTime = Long.parseLong(lastUpdateTimeStr);
            if (updateTimes < MAX_PROMPT_COUNT && (lastUpdateTime == 0 || System.currentTimeMillis() - lastUpdateTime >= ONE_DAY_MILLIS)) {
                ++updateTimes;
                PrefsUtils.putValue(UPDATE_APK_TIMES_KEY, "" + updateTimes);
                PrefsUtils.putValue(UPDATE_APK_TIME_KEY, "" + System.currentTimeMillis());
                // The per-version count written here is what UpdateCheckTask.run reads to skip
                // versions that have used up their prompts.
                PrefsUtils.putValue(latestVersion, "" + updateTimes);
                shouldPromptUpdate = true;
                if (updateTimes == MAX_PROMPT_COUNT) {
                    PrefsUtils.putValue(CURRENT_WITHOUT_SHOW_UPDATE_VERSION_KEY, latestVersion);
                }
            }

            return shouldPromptUpdate;
        } else {
            return false;
        }
    }

    /**
     * Installs only after three gates: the icon must load, the path and MIME type must be present,
     * and the signature check must pass. A signature mismatch removes the download.
     */
    private static void installApk(Context context, DownloadManager dm, long downloadId) {
        String filePath = getLocalFilePath(context, downloadId);
        String type = dm.getMimeTypeForDownloadedFile(downloadId);
        Drawable apkIcon = loadApkIcon(context, downloadId);
        // A null icon also covers a row whose file could not be read as an APK; loadApkIcon has
        // already removed that download.
        if (apkIcon == null) {
            return;
        }

        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(type)
                && "application/vnd.android.package-archive".equals(type)) {
            if (!isSignedAsInstalledApp(context, filePath)) {
                dm.remove(downloadId);
                return;
            }

            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A plain file URI pointing at the DownloadManager's local file name.
            Uri uri = Uri.fromFile(new File(filePath));
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    /**
     * True only if the archive declares this app's package name and its signature set equals the
     * installed app's. The sets are compared without regard to order, and an archive with no
     * signatures fails.
     */
    private static boolean isSignedAsInstalledApp(Context context, String filePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }

        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Loads the icon from the downloaded file and removes the download when no icon can be read,
     * so a broken file is not offered again. Returns null for non-APK types or when the query row
     * is empty.
     */
    private static Drawable loadApkIcon(Context context, long downloadId) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        String type = dm.getMimeTypeForDownloadedFile(downloadId);
        Drawable apkIcon = null;
        if (!TextUtils.isEmpty(type) && "application/vnd.android.package-archive".equals(type)) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(new long[]{downloadId});
            Cursor cursor = dm.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                String fileUri = cursor.getString(cursor.getColumnIndex("local_filename"));
                if ((apkIcon = ApkIconUtils.getApkIcon(context, fileUri)) == null) {
                    dm.remove(downloadId);
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            return apkIcon;
        } else {
            return null;
        }
    }

    /**
     * Returns the local_filename column for an APK download, or null when the type differs or the
     * query row is empty.
     */
    private static String getLocalFilePath(Context context, long downloadId) {
        String filePath = null;
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        String type = dm.getMimeTypeForDownloadedFile(downloadId);
        if (!TextUtils.isEmpty(type) && "application/vnd.android.package-archive".equals(type)) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(new long[]{downloadId});
            Cursor cursor = dm.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndex("local_filename"));
            }

            if (cursor != null) {
                cursor.close();
            }

            return filePath;
        } else {
            return null;
        }
    }

    /**
     * Called on the executor thread, not the main thread: forceUpdate is true for server status 1
     * and false for status 2.
     */
    public interface UpdateCallback {
        void onUpdateChecked(boolean forceUpdate, UpdateInfo.Data data);
    }

    /**
     * Queries the update endpoint, compares the server version with the installed version name,
     * and reports through the callback. Network, empty-response, non-zero result and IO or JSON
     * failures all end the task without a callback.
     */
    static class UpdateCheckTask implements Runnable {
        private UpdateCallback callback;
        private Context context;

        public UpdateCheckTask(Context applicationContext, UpdateCallback updateCallback) {
            this.callback = updateCallback;
            this.context = applicationContext;
        }

        @Override
        public void run() {
            if (NetworkUtils.isNetworkConnected()) {
                String token = SmartShare.getInstance().fetchTokenOrNull();
                String url = StoragePaths.resolvePath("commons/api/update");
                ArrayList<NameValuePair> params = RequestParams.buildUpdateParams(context, token);

                try {
                    String response = HttpClient.request(context, url, params);
                    if (TextUtils.isEmpty(response)) return;
                    UpdateInfo serverResponse = new UpdateInfo(new JSONObject(response));
                    UpdateInfo.Data updateData = serverResponse.data;
                    if (serverResponse.resultCode != 0 || updateData == null) return;
                    // Set before the version comparison, so downloadApk sees the server version
                    // even when it is not newer.
                    latestVersion = updateData.version;
                    String currentVersion = ApkIconUtils.getVersionName(context);
                    if (!VersionUtils.isVersionNewer(currentVersion, latestVersion)) {
                        return;
                    }

                    switch (updateData.status) {
                        // Forced update: limited by the per-version prompt count and the
                        // once-a-day rule in shouldPromptUpdate.
                        case 1:
                            if (callback == null || TextUtils.isEmpty(updateData.url)) {
                                return;
                            }

                            String updatedCount = (String) PrefsUtils.getValue(latestVersion, "");
                            if (!TextUtils.isEmpty(updatedCount)) {
                                int cnt;
                                try {
                                    cnt = Integer.parseInt(updatedCount);
                                } catch (NumberFormatException e) {
                                    // An unparseable count is treated as 0, so prompting
                                    // continues.
                                    cnt = 0;
                                }

                                if (cnt >= MAX_PROMPT_COUNT) {
                                    return;
                                }
                            } else {
                                // No count for this version yet, meaning a version not seen
                                // before: reset the global counters so it gets its own allowance
                                // of prompts.
                                PrefsUtils.putValue(UPDATE_APK_TIMES_KEY, "0");
                                PrefsUtils.putValue(UPDATE_APK_TIME_KEY, "0");
                                PrefsUtils.removeValue(context, CURRENT_WITHOUT_SHOW_UPDATE_VERSION_KEY);
                            }

                            if (ApkUpdater.shouldPromptUpdate(latestVersion)) {
                                callback.onUpdateChecked(true, updateData);
                            }
                            break;
                        // Optional update: reported each time a check finds it, with no counting
                        // or daily limit.
                        case 2:
                            if (callback != null && !TextUtils.isEmpty(updateData.url)) {
                                callback.onUpdateChecked(false, updateData);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Installs the finished download named by the broadcast's id extra, then removes the paired
     * observer and clears the receiver slot.
     */
    static class DownloadCompleteReceiver extends BroadcastReceiver {
        private DownloadObserver observer;

        public DownloadCompleteReceiver(DownloadObserver observer) {
            this.observer = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // These literals are the action strings of DownloadManager.ACTION_DOWNLOAD_COMPLETE
            // and ACTION_NOTIFICATION_CLICKED; "extra_download_id" is EXTRA_DOWNLOAD_ID.
            if ("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction())) {
                long downloadId = intent.getLongExtra("extra_download_id", -1L);
                if (downloadId != -1L) {
                    // installApk checks the MIME type and signature itself, so an id from an
                    // unrelated download is not installed.
                    ApkUpdater.installApk(context, dm, downloadId);
                }
            } else if ("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED".equals(intent.getAction())) {
                long downloadId = intent.getLongExtra("extra_download_id", -1L);
            }

            // This teardown runs for any action received, whichever branch matched above. The
            // observer, on another thread, may have unregistered this receiver already: only the
            // side that still finds it in the slot unregisters it.
            context.getContentResolver().unregisterContentObserver(this.observer);
            synchronized (ApkUpdater.class) {
                // Allow a later download to register a new receiver
                if (ApkUpdater.downloadReceiver == this) {
                    context.unregisterReceiver(this);
                    ApkUpdater.downloadReceiver = null;
                }
            }
        }
    }

    /**
     * Retries a download when it fails. It unregisters itself and any registered receiver, then
     * calls downloadApk again with the same URL.
     */
    static class DownloadObserver extends ContentObserver {
        private Context context;
        private long downloadId;
        private String apkPath;

        public DownloadObserver(Handler handler, long downloadId, Context context, String apkPath) {
            super(handler);
            this.downloadId = downloadId;
            this.context = context;
            this.apkPath = apkPath;
        }

        @Override
        public void onChange(boolean selfChange) {
            // 16 is the value of DownloadManager.STATUS_FAILED; getDownloadStatus has already
            // removed the failed entry and cleared the stored id.
            if (ApkUpdater.getDownloadStatus(this.context, this.downloadId) == 16) {
                this.context.getContentResolver().unregisterContentObserver(this);
                synchronized (ApkUpdater.class) {
                    if (ApkUpdater.downloadReceiver != null) {
                        this.context.unregisterReceiver(ApkUpdater.downloadReceiver);
                        ApkUpdater.downloadReceiver = null;
                    }
                }

                // Each failure enqueues a new download of the same URL with a new observer.
                ApkUpdater.downloadApk(this.apkPath, this.context);
            }
        }
    }
}
