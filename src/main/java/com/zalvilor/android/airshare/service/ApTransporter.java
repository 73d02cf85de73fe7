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
    public static final int STATE_IDLE = 0;
    public static final int STATE_DISABLING = 10;
    public static final int STATE_DISABLED = 11;
    public static final int STATE_ENABLING = 12;
    public static final int STATE_ENABLED = 13;
    public static final int STATE_FAILED = 14;
    private static final int TIMEOUT_MILLIS = 60000;
    String apSsid;
    boolean apRestarting;
    volatile Timer timeoutTimer = null;
    BroadcastReceiver stateReceiver = null;

    public ApTransporter(Handler handler, HotSpotService service, String name, int id) throws IOException {
        super(handler, service, name, id);
    }

    public void toggleTimeout() {
        WifiManager wifi = (WifiManager) this.context.getSystemService("wifi");
        WifiInfo info = wifi.getConnectionInfo();
        if (info == null || info.getMacAddress() == null) {
            wifi.setWifiEnabled(true);
        }

        info = wifi.getConnectionInfo();
        if (info != null && info.getMacAddress() != null) {
            String pwd = this.resolveMacAddress();
            if (SystemPropertyUtils.isMickey6VZW()) {
                this.apSsid = "Hi Share_" + this.localUserId + "#1" + this.localUserName;
            } else {
                this.apSsid = "Hi Share_" + this.localUserId + this.localUserName;
            }

            ApStatus result = this.createAp(this.apSsid, pwd);
            if (result == ApStatus.SUCCESS) {
                this.startMonitoring(this.apSsid, pwd);
            } else if (result == ApStatus.CREATED) {
                ArrayList arrayList = new ArrayList();
                arrayList.add(this.apSsid);
                arrayList.add(pwd);
                arrayList.add(result);
                HotSpotService.sendResultBroadcast("com.tcl.android.smartshare.action.openwifi.ans", "STATUS_SUCC", arrayList, this.context);
            } else {
                logger.logErrorDetail(this.getClass().getName(), "startToReceive", "openApWifi", "" + result);
                this.hasActiveTasks();
            }
        } else {
            this.hasActiveTasks();
            logger.logErrorDetail(this.getClass().getName(), "startToReceive", "null Wifi", "");
        }
    }

    private void hasActiveTasks() {
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }

        if (this.stateReceiver != null) {
            this.context.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }

        if (this.peerHost == null) {
            HotSpotService.sendResultBroadcast("com.tcl.android.smartshare.action.openwifi.ans", "STATUS_FAIL", ApStatus.FAILED, this.context);
        } else {
            HotSpotService.destroy(this.context);
        }

    }

    private void startMonitoring(String ssid, String pwd) {
        if (this.stateReceiver == null) {
            this.timeoutTimer = new Timer();
            this.timeoutTimer.schedule(new ApTransporter.ApTimeoutTask(), TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            this.stateReceiver = new ApTransporter.ApStateReceiver(ssid, pwd);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            this.context.registerReceiver(this.stateReceiver, filter);
        }

    }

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

    private synchronized ApStatus createAp(String ssid, String pwd) {
        ApStatus result;
        WifiManager apWifi = (WifiManager)this.context.getSystemService("wifi");
        apWifi.setWifiEnabled(false);
        int apState = getApState(apWifi);
        WifiConfiguration originConfig = getApConfiguration(apWifi);
        if (originConfig != null && ssid.equals(originConfig.SSID) && apState == STATE_ENABLED) {
            result = ApStatus.CREATED;
        } else {
            boolean isHtc = false;

            try {
                if (WifiConfiguration.class.getDeclaredField("mWifiApProfile") != null) {
                    isHtc = true;
                }
            } catch (NoSuchFieldException e) {
                // no HTC-specific AP profile on this device
            }

            if (apState == STATE_ENABLED) {
                this.apRestarting = true;
                setApEnabled(null, apWifi, false);
            }
            // open network without a pre-shared key
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = ssid;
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
                this.applyHtcProfile(config);
            }

            result = setApEnabled(config, apWifi, true);
        }

        return result;
    }

    // copies SSID and key into the HTC-specific profile object of the configuration
    public void applyHtcProfile(WifiConfiguration config) {
        try {
            Field apProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            apProfileField.setAccessible(true);
            Object apProfile = apProfileField.get(config);
            apProfileField.setAccessible(false);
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
            logger.logError(e, this.getClass().getName(), "setHtcSsid", "");
        }
    }

    private ApStatus disableAp() {
        if (this.stateReceiver != null) {
            this.context.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }

        WifiManager apWifi = (WifiManager)this.context.getSystemService("wifi");
        apWifi.setWifiEnabled(false);
        ApStateWaiter stateWaiter = new ApStateWaiter();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        this.context.registerReceiver(stateWaiter, filter);
        setApEnabled(null, apWifi, false);

        // wait up to 15 seconds for the AP to report disabled or failed
        try {
            synchronized(stateWaiter) {
                stateWaiter.wait(15000L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (!stateWaiter.stateReached) {
            this.context.unregisterReceiver(stateWaiter);
        }

        return ApStatus.SUCCESS;
    }

    public static int getApState(WifiManager manager) {
        int state = 14;

        try {
            Method method = manager.getClass().getMethod("getWifiApState");
            state = ((Integer)method.invoke(manager)).intValue();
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

    public static ApStatus setApEnabled(WifiConfiguration config, WifiManager manager, boolean enable) {
        ApStatus status;
        try {
            Method method = manager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
            boolean result = ((Boolean)method.invoke(manager, config, enable)).booleanValue();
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
        this.toggleTimeout();
    }

    @Override
    void destroy() {
        super.destroy();
        if (this.stateReceiver != null) {
            this.context.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }

        WifiRestorer.executor.getQueue().clear();
        WifiRestorer.executor.execute(new ApTransporter.StopTask());
    }

    public class StopTask extends ApTransporter.BaseTask {
        public StopTask() {
            super();
            this.done = false;
            this.priority = 1;
        }

        @Override
        public void run() {
            this.done = true;

            try {
                ApTransporter.this.disconnect();
                ApTransporter.this.disableAp();
            } finally {
                HotSpotService.sendStatusBroadcast("com.tcl.android.smartshare.action.destroy.ans", "STATUS_SUCC", ApTransporter.this.context);
            }

            (new WifiReconnectTask(ApTransporter.this.context)).run();
        }
    }

    class StartTask extends ApTransporter.BaseTask {

        StartTask() {
            super();
            this.done = false;
            this.priority = 0;
        }

        @Override
        public void run() {
            this.done = true;
            WifiManager wifi = (WifiManager)ApTransporter.this.context.getSystemService("wifi");
            WifiInfo info = wifi.getConnectionInfo();
            if (info == null || info.getMacAddress() == null) {
                wifi.setWifiEnabled(true);
            }

            info = wifi.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                String pwd = ApTransporter.this.resolveMacAddress();
                if (SystemPropertyUtils.isMickey6VZW()) {
                    ApTransporter.this.apSsid = "Hi Share_" + ApTransporter.this.localUserId + "#1" + ApTransporter.this.localUserName;
                } else {
                    ApTransporter.this.apSsid = "Hi Share_" + ApTransporter.this.localUserId + ApTransporter.this.localUserName;
                }

                ApStatus result = ApTransporter.this.createAp(ApTransporter.this.apSsid, pwd);
                if (result == ApStatus.SUCCESS) {
                    ApTransporter.this.startMonitoring(ApTransporter.this.apSsid, pwd);
                } else if (result == ApStatus.CREATED) {
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(ApTransporter.this.apSsid);
                    arrayList.add(pwd);
                    arrayList.add(result);
                    HotSpotService.sendResultBroadcast("com.tcl.android.smartshare.action.openwifi.ans", "STATUS_SUCC", arrayList, ApTransporter.this.context);
                } else {
                    ApTransporter.logger.logErrorDetail(this.getClass().getName(), "startToReceive", "openApWifi", "" + result);
                    ApTransporter.this.hasActiveTasks();
                }
            } else {
                ApTransporter.this.hasActiveTasks();
                ApTransporter.logger.logErrorDetail(this.getClass().getName(), "startToReceive", "null Wifi", "");
            }
        }
    }

    public static abstract class BaseTask implements Runnable {
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_FAILED = 1;
        public boolean done;
        public int priority;

        public BaseTask() {
        }

    }

    private class ApStateWaiter extends BroadcastReceiver {
        public volatile boolean stateReached = false;

        private ApStateWaiter() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!this.stateReached && action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                int state = intent.getIntExtra("wifi_state", 14);
                switch(state) {
                    case 11:
                        this.stateReached = true;
                        synchronized(this) {
                            this.notifyAll();
                        }

                        ApTransporter.this.context.unregisterReceiver(this);
                        return;
                    case 12:
                        return;
                    case 13:
                    default:
                        ApTransporter.logger.logErrorDetail(this.getClass().getName(), "onReceive", "" + state, "");
                        return;
                    case 14:
                        this.stateReached = true;
                        synchronized(this) {
                            this.notifyAll();
                        }

                        ApTransporter.this.context.unregisterReceiver(this);
                }
            }

        }
    }

    private class ApStateReceiver extends BroadcastReceiver {
        String ssid;
        String password;
        boolean active;
        boolean pendingRetry;
        int lastState = 0;
        int retryCount = 0;
        long lastAttemptTime = 0L;
        final int MAX_RETRIES = 2;
        final int TIMEOUT_MS = 60000;
        ApTransporter.ApStateReceiver.ApCreateTask createTask = null;
        ApTransporter.ApStateReceiver.ConfigCheckTask configTask = null;

        public ApStateReceiver(String ssid, String pwd) {
            this.ssid = ssid;
            this.password = pwd;
            this.active = true;
            this.lastAttemptTime = System.currentTimeMillis();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                int state = intent.getIntExtra("wifi_state", 14);
                int old = intent.getIntExtra("previous_wifi_state", 11);
                if (state != 12) {
                    if (state == 13) {
                        this.lastAttemptTime = System.currentTimeMillis();
                        this.retryCount = 0;
                        if (this.configTask == null) {
                            this.configTask = new ApTransporter.ApStateReceiver.ConfigCheckTask();
                            (new Thread(this.configTask)).start();
                        }
                    } else if (state == 14) {
                        ApTransporter.this.hasActiveTasks();
                        ApTransporter.logger.logErrorDetail(this.getClass().getName(), "onReceive", "failed Wifi", "");
                    } else if (state == 10) {
                        if (old == 13) {
                            this.pendingRetry = true;
                        }
                    } else if (state == 11) {
                        // the AP went down from enabled without a restart of our own
                        if (this.pendingRetry && !ApTransporter.this.apRestarting) {
                            if (ApTransporter.this.getPeerBssid() == null) {
                                ApTransporter.this.hasActiveTasks();
                            } else {
                                HotSpotService.destroy(ApTransporter.this.context);
                            }

                            this.pendingRetry = false;
                            return;
                        }

                        ++this.retryCount;
                        if (this.retryCount >= 2) {
                            ApTransporter.this.hasActiveTasks();
                            ApTransporter.logger.logErrorDetail(this.getClass().getName(), "onReceive", "RetryLimited", "" + this.retryCount);
                        } else if (this.createTask == null) {
                            if (this.lastState == 0) {
                                return;
                            }

                            this.createTask = new ApTransporter.ApStateReceiver.ApCreateTask(ApTransporter.this.apSsid, this.password);
                            (new Thread(this.createTask)).start();
                            long now = System.currentTimeMillis();
                            if (now - this.lastAttemptTime > 60000L) {
                                this.lastAttemptTime = now;
                                this.retryCount = 0;
                            }
                        }
                    } else {
                        ApTransporter.logger.logErrorDetail(this.getClass().getName(), "onReceive", "" + state, "");
                    }
                }

                this.lastState = state;
            } else if (action.equals("android.net.conn.TETHER_STATE_CHANGED")) {
            }

        }

        private class ApCreateTask implements Runnable {
            String ssid;
            String password;

            public ApCreateTask(String ssid, String pwd) {
                this.ssid = ssid;
                this.password = pwd;
            }

            @Override
            public void run() {
                ApTransporter.this.createAp(this.ssid, this.password);
                ApStateReceiver.this.createTask = null;
            }
        }

        private class ConfigCheckTask implements Runnable {
            private ConfigCheckTask() {
            }

            @Override
            public void run() {
                this.checkConfig();
                ApStateReceiver.this.configTask = null;
            }

            private void checkConfig() {
                WifiManager apWifi = (WifiManager)ApTransporter.this.context.getSystemService("wifi");
                WifiConfiguration config = ApTransporter.getApConfiguration(apWifi);
                if (config == null) {
                    ApTransporter.this.createAp(ApStateReceiver.this.ssid, ApStateReceiver.this.password);
                } else if (config.SSID.equals(ApStateReceiver.this.ssid)) {
                    if (ApTransporter.this.timeoutTimer != null) {
                        ApTransporter.this.timeoutTimer.cancel();
                        ApTransporter.this.timeoutTimer = null;
                    }

                    ArrayList arrayList = new ArrayList();
                    arrayList.add(ApStateReceiver.this.ssid);
                    arrayList.add(ApStateReceiver.this.password);
                    arrayList.add(ApStatus.SUCCESS);
                    HotSpotService.sendResultBroadcast("com.tcl.android.smartshare.action.openwifi.ans", "STATUS_SUCC", arrayList, ApTransporter.this.context);
                } else {
                    ApTransporter.setApEnabled(config, apWifi, false);
                }

            }
        }
    }

    private class ApTimeoutTask extends TimerTask {
        private ApTimeoutTask() {
        }

        @Override
        public void run() {
            if (ApTransporter.this.timeoutTimer != null) {
                ApTransporter.logger.logErrorDetail(this.getClass().getName(), "run", "ApCreateTimeOut", "");
                WifiManager wifiManager = (WifiManager)ApTransporter.this.context.getSystemService("wifi");
                int apState = ApTransporter.getApState(wifiManager);
                if (apState == STATE_DISABLED || apState == STATE_FAILED) {
                    ApTransporter.this.hasActiveTasks();
                }
            }
        }
    }
}
