/*
 * Application subclass that sets up process-wide state at start-up and keeps it reachable through
 * static accessors. onCreate publishes the instance and hands the analytics logger to
 * ApTransporter. It then sets the storage base path from the server_url string, picks the logging
 * level, fills the preset icon table, configures the shared ImageLoader and finally restores the
 * Wi-Fi connection. The selected-file list, the token fields and the tracker live here so screens
 * can share them; getInstance returns null and getUserIcon fails until onCreate has run. Two token
 * methods post to the same endpoint and differ only in their parameter builder and in whether the
 * result is cached.
 */
package com.zalvilor.android.airshare;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.android.gms.analytics.Tracker;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.airshare.network.HttpClient;
import com.zalvilor.android.airshare.network.NameValuePair;
import com.zalvilor.android.airshare.service.ApTransporter;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.DebugLog;
import com.zalvilor.android.airshare.utils.GaTracker;
import com.zalvilor.android.airshare.utils.HotspotNotifier;
import com.zalvilor.android.airshare.utils.NetworkUtils;
import com.zalvilor.android.airshare.utils.RequestParams;
import com.zalvilor.android.airshare.utils.WifiHotspotManager;
import com.zalvilor.android.hishare.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartShare extends Application {


    public ArrayList<FileInfo> getSelectedFiles() {
        return selectedFiles;
    }

    public void setSelectedFiles(ArrayList<FileInfo> selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    // Returns the current selection and starts a new, empty one.
    public ArrayList<FileInfo> drainSelectedFiles() {
        ArrayList<FileInfo> list;
        // A null selection yields a fresh empty list and leaves the field null; only a non-null
        // selection is swapped for a new empty list.
        if (selectedFiles != null) {
            list = selectedFiles;
            selectedFiles = new ArrayList<FileInfo>();
        } else {
            list = new ArrayList<FileInfo>();
        }
        return list;
    }

    private ArrayList<FileInfo> selectedFiles;

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static SmartShare instance;
    /**
     * Static value set through setToken, kept apart from accessToken, which only fetchToken fills.
     */
    private static String token;
    private String accessToken;

    private Tracker tracker;

    /**
     * Filled by initUserIcons with eight preset drawables, so 0 to 7 is the valid index range for
     * getUserIcon.
     */
    private static int[] userIconIds;

    private List<NameValuePair> pendingParams;

    static AnalyticsLogger helper;

    @Override
    public void onCreate() {
        super.onCreate();

        // The same AnalyticsLogger instance is kept in the static helper and handed to
        // ApTransporter.
        helper = new AnalyticsLogger(this);
        ApTransporter.logger = helper;
        instance = this;
        HotspotNotifier.getInstance().attach(this);
        // The token methods resolve their endpoint through StoragePaths, so they depend on this
        // base having been set here.
        StoragePaths.setBasePath(getString(R.string.server_url));
        if (BuildConfig.DEBUG_LOGGING_ENABLED) {
            DebugLog.enableLogging(3);
        } else {
            DebugLog.disableLogging(3);
        }

        initUserIcons();
        initImageLoader();

        pendingParams = new ArrayList<NameValuePair>();

        WifiHotspotManager.getInstance().restoreWifiConnection();
    }


    public static SmartShare getInstance() {
        return instance;
    }

    public static void setToken(String token) {
        SmartShare.token = token;
    }

    public static String getToken() {
        return token;
    }

    public static void initUserIcons() {
        userIconIds = new int[8];
        userIconIds[0] = R.drawable.common_preset_user_icon_1;
        userIconIds[1] = R.drawable.common_preset_user_icon_2;
        userIconIds[2] = R.drawable.common_preset_user_icon_3;
        userIconIds[3] = R.drawable.common_preset_user_icon_4;
        userIconIds[4] = R.drawable.common_preset_user_icon_5;
        userIconIds[5] = R.drawable.common_preset_user_icon_6;
        userIconIds[6] = R.drawable.common_preset_user_icon_7;
        userIconIds[7] = R.drawable.common_preset_user_icon_8;
    }

    public static int[] getUserIcons() {
        return userIconIds;
    }

    /**
     * No bounds check: an identifier outside 0 to 7 throws ArrayIndexOutOfBoundsException, and a
     * call before initUserIcons throws NullPointerException.
     */
    public static int getUserIcon(int identifier) {
        return userIconIds[identifier];
    }

    /**
     * Created on first call and reused afterwards.
     */
    public Tracker getTracker() {
        if (tracker == null) {
            tracker = GaTracker.initTracker(this);
        }
        return tracker;
    }

    /**
     * Sets up the global ImageLoader with memory and disk caching, RGB_565 bitmaps (2 bytes per
     * pixel instead of 4), integer-factor subsampling and three loader threads. Adapters that call
     * displayImage rely on this initialisation having run.
     */
    private void initImageLoader() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(SmartShare.this)
                .defaultDisplayImageOptions(builder.build())
                .threadPoolSize(3)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Returns null without a request when offline. A response with result 0 and a data object
     * stores data.tk in accessToken. A missing result key reads as 0 through optInt and counts as
     * success, and a missing tk stores an empty string. An empty response, a non-zero result,
     * missing data or a parse or IO error leaves the previous accessToken untouched, and that
     * value is returned.
     */
    public String fetchToken() {
        if (!NetworkUtils.isNetworkConnected()) {
            return null;
        }

        List<NameValuePair> params = RequestParams.buildSessionParams(this, "");
        String url = StoragePaths.resolvePath("commons/api/getTk");
        String res;
        try {
            res = HttpClient.request(this, url, params);
            if (!TextUtils.isEmpty(res)) {
                try {
                    JSONObject obj = new JSONObject(res);
                    int result = obj.optInt("result");
                    if (result == 0) {
                        JSONObject data = obj.optJSONObject("data");
                        if (data != null) {
                            accessToken = data.optString("tk");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return accessToken;
    }

    /**
     * Same request as fetchToken but built with buildLaunchParams. The token is returned without
     * being stored, and every failure path returns null rather than a cached value.
     */
    public String fetchTokenOrNull() {
        if (!NetworkUtils.isNetworkConnected()) {
            return null;
        }

        List<NameValuePair> params = RequestParams.buildLaunchParams(this, "");
        String url = StoragePaths.resolvePath("commons/api/getTk");
        String res;
        try {
            res = HttpClient.request(this, url, params);

            if (!TextUtils.isEmpty(res)) {
                try {
                    JSONObject obj = new JSONObject(res);
                    int result = obj.optInt("result");
                    if (result == 0) {
                        JSONObject data = obj.optJSONObject("data");
                        if (data != null) {
                            return data.optString("tk");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Last value stored by fetchToken; null until it stores one.
     */
    public String getAccessToken() {
        return accessToken;
    }
}
