/*
 * Brings up a Wi-Fi access point for a transfer, watches its state through system broadcasts, and
 * takes it down again when the transfer ends. onStart calls openHotspot (StartTask runs the same
 * steps on its own), which calls createAp; a newly requested AP is then watched by a repeating
 * 60-second ApTimeoutTask and an ApStateReceiver, an AP already up with the wanted SSID is
 * reported at once, and any failure ends in abortHotspot. The hidden WifiManager AP methods and
 * the HTC profile field are reached only by reflection. timeoutTimer and stateReceiver are shared
 * by the caller's thread, broadcast callbacks, worker threads and the timer thread. destroy queues
 * a StopTask that disables the AP and then reconnects ordinary Wi-Fi.
 */
package com.zalvilor.android.airshare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.zalvilor.android.airshare.service.HotSpotService.ApStatus;
import com.zalvilor.android.airshare.utils.SystemPropertyUtils;
import com.zalvilor.android.airshare.wifi.WifiReconnectTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ApTransporter extends Transporter {
    /**
     * These values are compared with the "wifi_state" broadcast extra and with getWifiApState
     * results; STATE_IDLE only seeds the receiver's lastState before any broadcast arrives.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_DISABLING = 10;
    public static final int STATE_DISABLED = 11;
    public static final int STATE_ENABLING = 12;
    public static final int STATE_ENABLED = 13;
    public static final int STATE_FAILED = 14;
    /**
     * Used as both the first delay and the period of ApTimeoutTask, so the timeout check repeats
     * every 60 s until the timer is cancelled.
     */
    private static final int TIMEOUT_MILLIS = 60000;
    String apSsid;
    /**
     * Set by createAp when it stops an AP that is already running, so ApStateReceiver does not
     * treat that shutdown as one caused from outside.
     */
    boolean apRestarting;
    /**
     * Volatile because the timer thread, ConfigCheckTask's thread and abortHotspot all read it and
     * clear it.
     */
    volatile Timer timeoutTimer = null;
    /**
     * Non-null exactly while the AP is being watched; every path that unregisters it also sets it
     * to null, so later checks see it as gone.
     */
    BroadcastReceiver stateReceiver = null;

    public ApTransporter(Handler handler, HotSpotService service, String name, int id) throws IOException {
        super(handler, service, name, id);
    }

    /**
     * Wi-Fi is switched on only so that a MAC address can be read; createAp turns station Wi-Fi
     * off again before it starts the AP.
     */
    public void openHotspot() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        if (info == null || info.getMacAddress() == null) {
            wifi.setWifiEnabled(true);
        }

        // Read again after enabling; if there is still no MAC the attempt is abandoned and
        // reported through abortHotspot.
        info = wifi.getConnectionInfo();
        if (info != null && info.getMacAddress() != null) {
            String pwd = resolveMacAddress();
            // On that device "#1" goes between id and name, e.g. id 7 and name Bob give
            // SSID_PREFIX + "7#1Bob" instead of SSID_PREFIX + "7Bob".
            if (SystemPropertyUtils.isMickey6VZW()) {
                apSsid = SSID_PREFIX + localUserId + "#1" + localUserName;
            } else {
                apSsid = SSID_PREFIX + localUserId + localUserName;
            }

            ApStatus result = createAp(apSsid, pwd);
            // SUCCESS means only that the enable request was accepted, so the result is sent
            // later, once ApStateReceiver and ConfigCheckTask see the AP up with this SSID.
            if (result == ApStatus.SUCCESS) {
                startMonitoring(apSsid, pwd);
            } else if (result == ApStatus.CREATED) {
                ArrayList arrayList = new ArrayList();
                arrayList.add(apSsid);
                arrayList.add(pwd);
                arrayList.add(result);
                HotSpotService.sendResultBroadcast(HotSpotService.ACTION_OPEN_WIFI_ANS, HotSpotService.STATUS_SUCC, arrayList, context);
            } else {
                // FAILED or UNSUPPORT from createAp ends the attempt.
                logger.logErrorDetail(getClass().getName(), "startToReceive", "openApWifi", "" + result);
                abortHotspot();
            }
        } else {
            abortHotspot();
            logger.logErrorDetail(getClass().getName(), "startToReceive", "null Wifi", "");
        }
    }

    /**
     * Cancels the timeout and stops watching before reporting; with no peerHost yet the opener
     * gets a failure answer, otherwise a peer is attached and the whole service is destroyed.
     */
    private void abortHotspot() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (peerHost == null) {
            HotSpotService.sendResultBroadcast(HotSpotService.ACTION_OPEN_WIFI_ANS, HotSpotService.STATUS_FAIL, ApStatus.FAILED, context);
        } else {
            HotSpotService.destroy(context);
        }

    }

    private void startMonitoring(String ssid, String pwd) {
        // The null check keeps a second call from starting another timer and receiver.
        if (stateReceiver == null) {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new ApTimeoutTask(), TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            stateReceiver = new ApStateReceiver(ssid, pwd);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            context.registerReceiver(stateReceiver, filter);
        }

    }

    /**
     * Returns null when reflection fails or when the stored configuration has no SSID, so callers
     * that pass the null check can compare config.SSID directly.
     */
    public static WifiConfiguration getApConfiguration(WifiManager manager) {
        WifiConfiguration config  = null;
        try {
            // hidden API, reached through reflection
            Method method = manager.getClass().getDeclaredMethod("getWifiApConfiguration");
            method.setAccessible(true);
            config = (WifiConfiguration)method.invoke(manager);
            if (config != null && config.SSID == null) {
                config = null;
            }
        } catch (NoSuchMethodException e) {
            logger.logError(e, ApTransporter.class.getName(), "getWifiConfiguration", "");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            logger.logError(e, ApTransporter.class.getName(), "getWifiConfiguration", "");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            logger.logError(e, ApTransporter.class.getName(), "getWifiConfiguration", "");
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Synchronized because it is called from the opening thread and also from ApCreateTask and
     * ConfigCheckTask threads. An enabled AP that already has the wanted SSID is left alone and
     * gives CREATED; otherwise a running AP is stopped, a new configuration is built and the
     * result of the enable request is returned.
     */
    private synchronized ApStatus createAp(String ssid, String pwd) {
        ApStatus result;
        WifiManager apWifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        apWifi.setWifiEnabled(false);
        int apState = getApState(apWifi);
        WifiConfiguration originConfig = getApConfiguration(apWifi);
        if (originConfig != null && ssid.equals(originConfig.SSID) && apState == STATE_ENABLED) {
            result = ApStatus.CREATED;
        } else {
            boolean isHtc = false;

            try {
                // getDeclaredField throws instead of returning null when the field is missing, so
                // isHtc is true only where the field exists.
                if (WifiConfiguration.class.getDeclaredField("mWifiApProfile") != null) {
                    isHtc = true;
                }
            } catch (NoSuchFieldException e) {
                // no HTC-specific AP profile on this device
            }

            // A running AP with another SSID is switched off first; apRestarting marks the
            // DISABLED broadcast that follows as caused by this code.
            if (apState == STATE_ENABLED) {
                apRestarting = true;
                setApEnabled(null, apWifi, false);
            }
            // open network without a pre-shared key
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
            // With preSharedKey null the HTC profile key is also set to null by applyHtcProfile.
            config.preSharedKey = null;
            config.BSSID = null;
            config.allowedProtocols.clear();
            config.allowedProtocols.set(0);
            config.allowedProtocols.set(1);
            config.allowedAuthAlgorithms.clear();
            config.allowedAuthAlgorithms.set(0);
            config.allowedPairwiseCiphers.clear();
            config.allowedPairwiseCiphers.set(1);
            config.allowedPairwiseCiphers.set(2);
            config.allowedGroupCiphers.clear();
            config.allowedGroupCiphers.set(2);
            config.allowedGroupCiphers.set(3);
            config.allowedKeyManagement.clear();
            config.allowedKeyManagement.set(0);
            if (isHtc) {
                applyHtcProfile(config);
            }

            result = setApEnabled(config, apWifi, true);
        }

        return result;
    }

    // copies SSID and key into the HTC-specific profile object of the configuration
    public void applyHtcProfile(WifiConfiguration config) {
        // Any reflection error is logged and swallowed, leaving the configuration with only its
        // standard fields; dhcpEnable is also set to 1 in the profile.
        try {
            Field apProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            apProfileField.setAccessible(true);
            Object apProfile = apProfileField.get(config);
            apProfileField.setAccessible(false);
            // A null profile object means nothing is copied.
            if (apProfile != null) {
                Class apProfileClass = apProfile.getClass();
                Field apSSIDField = apProfileClass.getDeclaredField("SSID");
                apSSIDField.setAccessible(true);
                apSSIDField.set(apProfile, config.SSID);
                apSSIDField.setAccessible(false);
                Field apKeyField = apProfileClass.getDeclaredField("key");
                apKeyField.setAccessible(true);
                apKeyField.set(apProfile, config.preSharedKey);
                apKeyField.setAccessible(false);
                Field apDhcpField = apProfileClass.getDeclaredField("dhcpEnable");
                apDhcpField.setAccessible(true);
                apDhcpField.setInt(apProfile, 1);
                apDhcpField.setAccessible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError(e, getClass().getName(), "setHtcSsid", "");
        }
    }

    private ApStatus disableAp() {
        // The watching receiver is removed first so this shutdown's own broadcasts do not start a
        // retry or an abort.
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        WifiManager apWifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        apWifi.setWifiEnabled(false);
        // The waiter is registered before the disable call so a DISABLED broadcast sent right
        // after it is not missed.
        ApStateWaiter stateWaiter = new ApStateWaiter();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        context.registerReceiver(stateWaiter, filter);
        setApEnabled(null, apWifi, false);

        // wait up to 15 seconds for the AP to report disabled or failed
        try {
            synchronized(stateWaiter) {
                stateWaiter.wait(15000L);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that wait cleared; the method then goes on as if the
            // wait had ended.
            Thread.currentThread().interrupt();
        }

        // The waiter unregisters itself once DISABLED or FAILED arrives; only when that never
        // happened is it removed here. The method reports SUCCESS either way.
        if (!stateWaiter.stateReached) {
            context.unregisterReceiver(stateWaiter);
        }

        return ApStatus.SUCCESS;
    }

    public static int getApState(WifiManager manager) {
        // STATE_FAILED is returned when reflection fails, so callers treat an unreadable state as
        // a failed AP.
        int state = STATE_FAILED;

        try {
            Method method = manager.getClass().getMethod("getWifiApState");
            state = (Integer) method.invoke(manager);
        } catch (NoSuchMethodException e) {
            logger.logError(e, ApTransporter.class.getName(), "getWifiApState", "");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            logger.logError(e, ApTransporter.class.getName(), "getWifiApState", "");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            logger.logError(e, ApTransporter.class.getName(), "getWifiApState", "");
            e.printStackTrace();
        }
        return state;
    }

    /**
     * A null config with enable false just switches the AP off. A true result maps to SUCCESS and
     * false to FAILED, while any reflection failure, including an exception thrown inside the
     * hidden method, maps to UNSUPPORT.
     */
    public static ApStatus setApEnabled(WifiConfiguration config, WifiManager manager, boolean enable) {
        ApStatus status;
        try {
            Method method = manager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
            boolean result = (Boolean) method.invoke(manager, config, enable);
            status = result ? ApStatus.SUCCESS : ApStatus.FAILED;
        } catch (IllegalAccessException e) {
            logger.logError(e, ApTransporter.class.getName(), "setApConfiguration", "");
            e.printStackTrace();
            status = ApStatus.UNSUPPORT;
        } catch (InvocationTargetException e) {
            logger.logError(e, ApTransporter.class.getName(), "setApConfiguration", "");
            e.printStackTrace();
            status = ApStatus.UNSUPPORT;
        } catch (NoSuchMethodException e) {
            logger.logError(e, ApTransporter.class.getName(), "setApConfiguration", "");
            e.printStackTrace();
            status = ApStatus.UNSUPPORT;
        }

        return status;
    }

    @Override
    void onStart() {
        openHotspot();
    }

    @Override
    void destroy() {
        super.destroy();
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        // Work still queued is dropped so that StopTask runs next.
        WifiRestorer.executor.getQueue().clear();
        WifiRestorer.executor.execute(new StopTask());
    }

    public class StopTask extends BaseTask {
        public StopTask() {
            super();
            done = false;
            priority = 1;
        }

        @Override
        public void run() {
            done = true;

            // The finally block sends the destroy answer even if disconnect or disableAp throws;
            // the reconnect after it runs only when neither threw.
            try {
                disconnect();
                disableAp();
            } finally {
                HotSpotService.sendStatusBroadcast(HotSpotService.ACTION_DESTROY_ANS, HotSpotService.STATUS_SUCC, context);
            }

            new WifiReconnectTask(context).run();
        }
    }

    class StartTask extends BaseTask {

        StartTask() {
            super();
            done = false;
            priority = 0;
        }

        @Override
        public void run() {
            done = true;
            WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info == null || info.getMacAddress() == null) {
                wifi.setWifiEnabled(true);
            }

            info = wifi.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                String pwd = resolveMacAddress();
                if (SystemPropertyUtils.isMickey6VZW()) {
                    apSsid = SSID_PREFIX + localUserId + "#1" + localUserName;
                } else {
                    apSsid = SSID_PREFIX + localUserId + localUserName;
                }

                ApStatus result = createAp(apSsid, pwd);
                if (result == ApStatus.SUCCESS) {
                    startMonitoring(apSsid, pwd);
                } else if (result == ApStatus.CREATED) {
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(apSsid);
                    arrayList.add(pwd);
                    arrayList.add(result);
                    HotSpotService.sendResultBroadcast(HotSpotService.ACTION_OPEN_WIFI_ANS, HotSpotService.STATUS_SUCC, arrayList, context);
                } else {
                    logger.logErrorDetail(getClass().getName(), "startToReceive", "openApWifi", "" + result);
                    abortHotspot();
                }
            } else {
                abortHotspot();
                logger.logErrorDetail(getClass().getName(), "startToReceive", "null Wifi", "");
            }
        }
    }

    /**
     * done is set true when run starts; priority is 0 for StartTask and 1 for StopTask.
     */
    public static abstract class BaseTask implements Runnable {
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_FAILED = 1;
        public boolean done;
        public int priority;

        public BaseTask() {
        }

    }

    /**
     * Wakes disableAp once the AP reports DISABLED or FAILED, then unregisters itself.
     */
    private class ApStateWaiter extends BroadcastReceiver {
        public volatile boolean stateReached = false;

        private ApStateWaiter() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // stateReached makes later broadcasts no-ops after the first final state.
            if (!stateReached && action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                int state = intent.getIntExtra("wifi_state", STATE_FAILED);
                switch(state) {
                    case STATE_DISABLED:
                        // The flag is set before notifyAll so disableAp, once woken, sees it and
                        // does not unregister the receiver a second time.
                        stateReached = true;
                        synchronized(this) {
                            notifyAll();
                        }

                        ApTransporter.this.context.unregisterReceiver(this);
                        return;
                    case STATE_ENABLING:
                        return;
                    // ENABLED, DISABLING and unknown values are logged, and the waiter keeps
                    // waiting.
                    case STATE_ENABLED:
                    default:
                        logger.logErrorDetail(getClass().getName(), "onReceive", "" + state, "");
                        return;
                    case STATE_FAILED:
                        stateReached = true;
                        synchronized(this) {
                            notifyAll();
                        }

                        ApTransporter.this.context.unregisterReceiver(this);
                }
            }

        }
    }

    /**
     * Tracks AP state broadcasts after an enable request: ENABLED triggers a config check, FAILED
     * aborts, DISABLED triggers a limited number of re-creations, and a shutdown from a fully
     * enabled AP ends the session.
     */
    private class ApStateReceiver extends BroadcastReceiver {
        String ssid;
        String password;
        boolean active;
        boolean pendingRetry;
        int lastState = STATE_IDLE;
        int retryCount = 0;
        long lastAttemptTime = 0L;
        /**
         * retryCount rises on each DISABLED, so the second one counted within the window aborts
         * instead of retrying.
         */
        final int MAX_RETRIES = 2;
        final int TIMEOUT_MS = 60000;
        ApCreateTask createTask = null;
        ConfigCheckTask configTask = null;

        public ApStateReceiver(String ssid, String pwd) {
            this.ssid = ssid;
            password = pwd;
            active = true;
            lastAttemptTime = System.currentTimeMillis();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                // A missing state extra counts as failed and a missing previous state as disabled.
                int state = intent.getIntExtra("wifi_state", STATE_FAILED);
                int old = intent.getIntExtra("previous_wifi_state", STATE_DISABLED);
                if (state != STATE_ENABLING) {
                    if (state == STATE_ENABLED) {
                        // Reaching ENABLED restarts the retry window; configTask stays non-null
                        // while a check runs, so only one check thread runs at a time.
                        lastAttemptTime = System.currentTimeMillis();
                        retryCount = 0;
                        if (configTask == null) {
                            configTask = new ConfigCheckTask();
                            new Thread(configTask).start();
                        }
                    } else if (state == STATE_FAILED) {
                        abortHotspot();
                        logger.logErrorDetail(getClass().getName(), "onReceive", "failed Wifi", "");
                    } else if (state == STATE_DISABLING) {
                        // pendingRetry marks that an AP which was fully up is going down.
                        if (old == STATE_ENABLED) {
                            pendingRetry = true;
                        }
                    } else if (state == STATE_DISABLED) {
                        // the AP went down from enabled without a restart of our own
                        if (pendingRetry && !apRestarting) {
                            // With no peer BSSID the opener gets a failure answer; with a peer
                            // attached the whole service is destroyed.
                            if (getPeerBssid() == null) {
                                abortHotspot();
                            } else {
                                HotSpotService.destroy(ApTransporter.this.context);
                            }

                            pendingRetry = false;
                            return;
                        }

                        // Example: the first DISABLED makes retryCount 1 and re-creates the AP if
                        // no create task is running; a second DISABLED makes it 2 and aborts.
                        ++retryCount;
                        if (retryCount >= MAX_RETRIES) {
                            abortHotspot();
                            logger.logErrorDetail(getClass().getName(), "onReceive", "RetryLimited", "" + retryCount);
                        } else if (createTask == null) {
                            // A DISABLED arriving before any other state was seen is counted but
                            // does not re-create the AP.
                            if (lastState == STATE_IDLE) {
                                return;
                            }

                            createTask = new ApCreateTask(apSsid, password);
                            new Thread(createTask).start();
                            long now = System.currentTimeMillis();
                            // If more than 60 s passed since the last attempt or ENABLED, the
                            // count is reset so a late drop gets fresh retries.
                            if (now - lastAttemptTime > TIMEOUT_MS) {
                                lastAttemptTime = now;
                                retryCount = 0;
                            }
                        }
                    } else {
                        logger.logErrorDetail(getClass().getName(), "onReceive", "" + state, "");
                    }
                }

                // ENABLING is recorded here too, since only its handling is skipped.
                lastState = state;
            } else if (action.equals("android.net.conn.TETHER_STATE_CHANGED")) {
            }

        }

        /**
         * Runs createAp off the broadcast thread; clearing createTask afterwards lets the next
         * DISABLED start another attempt.
         */
        private class ApCreateTask implements Runnable {
            String ssid;
            String password;

            public ApCreateTask(String ssid, String pwd) {
                this.ssid = ssid;
                password = pwd;
            }

            @Override
            public void run() {
                createAp(ssid, password);
                createTask = null;
            }
        }

        /**
         * Confirms that the running AP uses this receiver's SSID before success is reported.
         */
        private class ConfigCheckTask implements Runnable {
            private ConfigCheckTask() {
            }

            @Override
            public void run() {
                checkConfig();
                configTask = null;
            }

            private void checkConfig() {
                WifiManager apWifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiConfiguration config = getApConfiguration(apWifi);
                // An unreadable configuration leads to another createAp call.
                if (config == null) {
                    createAp(ssid, password);
                } else if (config.SSID.equals(ssid)) {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }

                    ArrayList arrayList = new ArrayList();
                    arrayList.add(ssid);
                    arrayList.add(password);
                    arrayList.add(ApStatus.SUCCESS);
                    HotSpotService.sendResultBroadcast(HotSpotService.ACTION_OPEN_WIFI_ANS, HotSpotService.STATUS_SUCC, arrayList, context);
                } else {
                    // An AP running with another SSID is switched off; the DISABLED broadcast that
                    // follows goes through the retry path.
                    setApEnabled(config, apWifi, false);
                }

            }
        }
    }

    /**
     * Runs on the timer thread every 60 s and aborts only if the AP is disabled or failed; while
     * it is enabling or enabled the check repeats until ConfigCheckTask cancels the timer.
     */
    private class ApTimeoutTask extends TimerTask {
        private ApTimeoutTask() {
        }

        @Override
        public void run() {
            // Skips the work once another path has cleared the timer field.
            if (timeoutTimer != null) {
                logger.logErrorDetail(getClass().getName(), "run", "ApCreateTimeOut", "");
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                int apState = getApState(wifiManager);
                if (apState == STATE_DISABLED || apState == STATE_FAILED) {
                    abortHotspot();
                }
            }
        }
    }
}
