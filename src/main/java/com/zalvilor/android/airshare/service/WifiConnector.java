/*
 * Joins a peer device's Wi-Fi hotspot, starts a hello handshake with it, and scans for nearby peer
 * hotspots. connect (or onStart) stores the target SSID and BSSID and switches the own hotspot
 * off. It then finds or adds a saved configuration and enables it, while a RetryConnectReceiver
 * watches connectivity broadcasts and a Timer running ConnectTimeoutTask ends the attempt with a
 * failure broadcast after about 40 s. When the connected SSID matches, the retry receiver and
 * timer are torn down, the gateway address becomes peerHost, and startPeerHandshake registers a
 * ConnectResultReceiver before calling startHello; a success answer then registers
 * TransferWaitReceiver. The receiver fields and mTimer are shared between these callbacks and
 * destroy. Scan results are handled by a receiver registered at construction, and startScanning
 * may first switch the hotspot off and wait for a connectivity broadcast before it scans.
 */
package com.zalvilor.android.airshare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalvilor.android.airshare.bean.TclHotSpot;
import com.zalvilor.android.airshare.wifi.WifiReconnectTask;
import com.zalvilor.android.hishare.R;
import com.zalvilor.android.airshare.utils.NetworkConfigUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WifiConnector extends Transporter {

    // Security type values.
    private static final int SECURITY_NONE = 0;
    /**
     * WEP, PSK and EAP follow NONE as 1, 2 and 3; getSecurityType maps scan capability strings
     * onto these values.
     */
    private static final int SECURITY_WEP = SECURITY_NONE + 1;
    private static final int SECURITY_PSK = SECURITY_WEP + 1;
    private static final int SECURITY_EAP = SECURITY_PSK + 1;
    private static final int INVALID_NETWORK_ID = -1;
    /**
     * Both the first delay and the repeat period of ConnectTimeoutTask. With its three countdown
     * ticks, the task gives up on its fourth run, about 40 s after scheduling.
     */
    private static final int SCHEDULE_PERIOD_MS = 10000;

    /**
     * Target SSID without quotes and its BSSID, set by saveConnectInfo. WifiStateReceiver compares
     * the connected SSID against mSsid wrapped in quotes.
     */
    private String mSsid = null;
    private String mBssid = null;
    /**
     * Set by connect and connectWithWifiManager, and passed again when onStart falls back to
     * connect.
     */
    private String mPassword;
    private WifiManager mWifiManager;

    /**
     * These fields are shared between broadcast callbacks, the timer thread and destroy. Most
     * removals clear the field under the WifiConnector monitor so the other paths find null and
     * skip it.
     */
    private volatile TransferWaitReceiver mTransferWaitReceiver = null;
    private volatile RetryConnectReceiver mRetryReceiver = null;
    private volatile ConnectResultReceiver mConnectResultReceiver = null;
    /**
     * Timer for the current join attempt, or null when none is being timed. It is cancelled and
     * nulled on a successful join, when retries run out, or when the timeout fires; connect
     * replaces it.
     */
    private Timer mTimer = null;

    /**
     * Registered in the constructor and unregistered once in destroy, which then nulls it.
     */
    private BroadcastReceiver mScanReceiver;
    private IntentFilter mScanFilter;

    /**
     * Network id of the connection that was active when connect ran, captured before the new
     * network is enabled. WifiStateReceiver rejoins through connectWithWifiManager when a
     * DISCONNECTED event still reports this id.
     */
    int mNetworkId;

    /**
     * WEP is tested before PSK and PSK before EAP, so a string holding several picks the first in
     * that order; for example "[WPA2-PSK-CCMP]" gives SECURITY_PSK. Null, empty, or a string with
     * none of the three gives SECURITY_NONE.
     */
    private int getSecurityType(String string) {
        int result = SECURITY_NONE;
        if (!TextUtils.isEmpty(string)) {
            if (string.contains("WEP")) {
                result = SECURITY_WEP;
            } else if (string.contains("PSK")) {
                result = SECURITY_PSK;
            } else if (string.contains("EAP")) {
                result = SECURITY_EAP;
            }
        }
        return result;
    }

    /**
     * Only sets bits on the configuration's BitSets and never clears any, so bits already on a
     * reused configuration stay set.
     */
    private void setAllowedKeyManagement(WifiConfiguration wifiConfiguration, String security) {
        // An unknown type leaves the sets untouched.
        switch (getSecurityType(security)) {
            case SECURITY_NONE:
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;

            // WEP uses no key-management scheme but permits both open and shared-key
            // authentication.
            case SECURITY_WEP:
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;

            case SECURITY_PSK:
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;

            // EAP enables two key-management bits at once.
            case SECURITY_EAP:
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                break;
        }
    }

    /**
     * Adds a fixed set of group-cipher, pairwise-cipher, key-management and protocol bits by raw
     * index, and sets status by raw value. Bits are only added, so anything set earlier remains.
     */
    private void applyBasicDefaults(WifiConfiguration ap) {
        ap.wepTxKeyIndex = 0;
        ap.allowedGroupCiphers.set(2);
        ap.allowedGroupCiphers.set(3);
        ap.allowedKeyManagement.set(0);

        ap.allowedPairwiseCiphers.set(1);
        ap.allowedPairwiseCiphers.set(2);

        ap.allowedProtocols.set(0);
        ap.allowedProtocols.set(1);
        ap.status = 2;
    }

    /**
     * Same bits as applyBasicDefaults plus one more group cipher, pairwise cipher and protocol
     * bit.
     */
    private void applyWpaDefaults(WifiConfiguration ap) {
        ap.wepTxKeyIndex = 0;
        ap.allowedGroupCiphers.set(2);
        ap.allowedGroupCiphers.set(3);
        ap.allowedGroupCiphers.set(5);
        ap.allowedKeyManagement.set(0);

        ap.allowedPairwiseCiphers.set(1);
        ap.allowedPairwiseCiphers.set(2);
        ap.allowedPairwiseCiphers.set(3);

        ap.allowedProtocols.set(0);
        ap.allowedProtocols.set(1);
        ap.allowedProtocols.set(3);

        ap.status = 2;

    }

    /**
     * Returns 192.168.<prefix>.<n>, with n from 2 to 254 because nextInt(253) gives 0 to 252. "Y"
     * is matched case-sensitively, while "X" and "Z" ignore case; any other label, null included,
     * keeps 43. Example: label "x" with a draw of 10 gives 192.168.1.12.
     */
    public static String generateGatewayIp(String label) {

        Random random = new Random();
        String gatewayPrefix = "43";
        int gatewaySuffix = 2 + random.nextInt(253);

        if ("Y".equals(label)) {
            gatewayPrefix = "43";
        } else if ("X".equalsIgnoreCase(label)){
            gatewayPrefix = "1";
        } else if ("Z".equalsIgnoreCase(label)){
            gatewayPrefix = "42";
        }

        return "192.168." + gatewayPrefix + "." + gatewaySuffix;
    }

    /**
     * Sets the enum constant named by assign. A missing field, an unknown constant name or a null
     * assign ends in the catch, where it is logged, and the configuration is left unchanged.
     */
    public void setIpAssignment(String assign , WifiConfiguration wifiConf) {
        try {
            // ipAssignment is a hidden enum field of WifiConfiguration.
            Field ipAssignment = wifiConf.getClass().getField("ipAssignment");
            ipAssignment.set(wifiConf,Enum.valueOf((Class<Enum>) ipAssignment.getType(), assign));
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError(e, getClass().getName(), "setValue", "no function");
        }
    }

    /**
     * Reads any public field by name through reflection. Null is returned both when lookup or
     * access fails and when the field itself holds null, so callers cannot tell these apart.
     */
    public Object getConfigField (WifiConfiguration wifiConf,String fieldVar) {
        Object obj = null;
        try {
            Field field = wifiConf.getClass().getField(fieldVar);
            obj = field.get(wifiConf);
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError(e, getClass().getName(), "setValue", "no function");
        }
        return obj;
    }

    /**
     * Returns the Field object itself, not its value, or null when the owner's runtime class does
     * not declare it. getDeclaredField does not search superclasses, so inherited fields come back
     * as null.
     */
    public static Object findDeclaredField(Object owner, String fieldName) {
        Field field = null;
        try {
            field = owner.getClass().getDeclaredField(fieldName);
        } catch (Exception nsf) {
        }
        return field;
    }

    /**
     * Like findDeclaredField, but it makes the field accessible and returns the value it holds.
     * Any failure yields null with nothing logged.
     */
    public static Object readDeclaredField(Object object, String fieldName) {
        Object resultObj = null;
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            resultObj = field.get(object);
        } catch (Exception nsf) {
        }
        return resultObj;
    }

    /**
     * Registered once the peer answers the handshake with success. It ignores connects, and its
     * onRetry re-enables the network while transfers may still be running.
     */
    private class TransferWaitReceiver extends WifiStateReceiver {
        private long mStartTime = 0;
        /**
         * Caps rejoin attempts at three over the receiver's life.
         */
        private int mWaitRetries = 3;

        public TransferWaitReceiver(WifiManager wifiMgr, int networkId) {
            super(wifiMgr, networkId);
            mStartTime = System.currentTimeMillis();
        }

        @Override
        protected void onConnected(WifiInfo wifiInfo) {
            // do nothing.
        }

        /**
         * For the first 60 s after construction it always wants to wait; after that, only if some
         * transport is WAITING or TRANSPORTING. Because the decrement is on the left of the &&,
         * every call uses up a retry even when no wait is needed, so the fourth call never
         * rejoins.
         */
        @Override
        protected void onRetry() {
            boolean needWait = false;
            if (System.currentTimeMillis() - mStartTime < 60 * 1000) {
                needWait = true;
            } else {
                List<FileTransportInfo> transports = getTransports();
                for (int idx = 0; idx < transports.size(); idx++) {
                    FileTransportInfo transport = transports.get(idx);
                    if (transport.getStatus() == FileTransportInfo.Status.WAITING || transport.getStatus() == FileTransportInfo.Status.TRANSPORTING) {
                        needWait = true;
                    }
                }
            }

            if (mWaitRetries-- > 0 && needWait) {
                // enableNetwork with true disables the other networks so the device associates
                // with this one, and reassociate forces a fresh association.
                mWifiManager.enableNetwork(mNetworkId, true);
                mWifiManager.reassociate();
            }
        }
    }

    /**
     * Follows the join started by connect. On success it hands off to the handshake, and its
     * onRetry rejoins up to five times before reporting failure. Its own mNetworkId is whatever
     * connect passed at construction.
     */
    private class RetryConnectReceiver extends WifiStateReceiver {
        int mRetriesLeft = 5;

        public RetryConnectReceiver(WifiManager wifiMgr, int networkId) {
            super(wifiMgr, networkId);
        }

        @Override
        protected void onRetry() {
            // retry 5 times
            if (mRetriesLeft-- > 0) {
                mWifiManager.enableNetwork(mNetworkId, true);
                mWifiManager.reassociate();
            } else {
                // Once retries are spent the attempt is over. Clearing mTimer here means
                // ConnectTimeoutTask, which sends its failure only while mTimer is set, does not
                // report a second failure.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                logger.logErrorDetail(getClass().getName(), "retry", "" + mRetriesLeft, "");
                HotSpotService.sendResultBroadcast(HotSpotService.ACTION_CONNECT_WIFI_ANS, HotSpotService.STATUS_FAIL, HotSpotService.FAIL_CODE, context);
                // The field is cleared under the monitor, so destroy and ConnectTimeoutTask, which
                // both check it, do not unregister this receiver again.
                synchronized (WifiConnector.this) {
                    mRetryReceiver = null;
                    context.unregisterReceiver(this);
                }
            }
        }


        @Override
        protected void onConnected(WifiInfo wifiInfo) {
            synchronized (WifiConnector.this) {
                mRetryReceiver = null;
                context.unregisterReceiver(this);
            }
            // Stopping the timer keeps ConnectTimeoutTask from reporting failure after a
            // successful join.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            // The gateway address for the joined BSSID becomes peerHost for the hello exchange.
            peerHost = getGatewayAddress(context, wifiInfo.getBSSID());
            startPeerHandshake(peerHost, mWifiManager, mNetworkId);
        }
    }

    /**
     * Base for receivers that follow connectivity and Wi-Fi state changes. It keeps Wi-Fi switched
     * on, detects when the target SSID is joined, and calls onConnected.
     */
    private abstract class WifiStateReceiver extends BroadcastReceiver {
        protected WifiManager mWifiManager;
        protected int mNetworkId;
        /**
         * Changes to CONNECTED only for the target SSID, so a later DISCONNECTED destroys the
         * service once per connection.
         */
        private NetworkInfo.State mLastState = NetworkInfo.State.DISCONNECTED;
        /**
         * Counts CONNECTED events on a different SSID. At exactly the second one the foreign
         * network id is remembered and IP settings are reset; later mismatches do nothing extra.
         */
        private int mFailCount;
        public WifiStateReceiver(WifiManager wifiMgr, int networkId) {
            mWifiManager = wifiMgr;
            mNetworkId = networkId;
        }

        /**
         * Registered on the context for system broadcasts. It stays registered until a subclass,
         * ConnectTimeoutTask or destroy unregisters it.
         */
        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            context.registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                // Every connectivity change turns Wi-Fi on again, so the radio is not left off
                // while a join is pending.
                mWifiManager.setWifiEnabled(true);

                ConnectivityManager connManager = (ConnectivityManager) WifiConnector.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo.State state = networkInfo.getState();
                logger.logErrorDetail(getClass().getName(), "onReceive", "" + state, "");
                if (state == NetworkInfo.State.CONNECTED) {
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    // The connected SSID is compared in quoted form; a target AB matches only a
                    // connection reported as "AB".
                    if (wifiInfo.getSSID().equals("\"" + mSsid + "\"")) {
                        mLastState = NetworkInfo.State.CONNECTED;
                        logger.logErrorDetail(getClass().getName(), "onReceive", "", "Success");
                        onConnected(wifiInfo);
                    } else {
                        mFailCount++;
                        logger.logErrorDetail(getClass().getName(), "onReceive", wifiInfo.getSSID() + ", " + wifiInfo.getNetworkId() + ", " + mBssid + ", " + wifiInfo.getBSSID(), "Fail");
                        if (mFailCount == 2) {
                            NetworkConfigUtil.rememberNetworkId(wifiInfo.getNetworkId());
                            NetworkConfigUtil.resetIpSettings();
                        }
                    }
                } else if (state == NetworkInfo.State.CONNECTING || state == NetworkInfo.State.SUSPENDED) {

                } else if (state == NetworkInfo.State.DISCONNECTED) {
                    // mLastState is reset first, so repeated DISCONNECTED events after one
                    // connection destroy the service only once.
                    if (mLastState == NetworkInfo.State.CONNECTED) {
                        mLastState = NetworkInfo.State.DISCONNECTED;
                        HotSpotService.destroy(WifiConnector.this.context);
                    }
                    // If the current connection still reports the id captured in connect, the join
                    // is restarted with an empty password.
                    WifiInfo info = mWifiManager.getConnectionInfo();
                    if (WifiConnector.this.mNetworkId == info.getNetworkId()) {
                        connectWithWifiManager(mSsid, mBssid, "");
                    }
                } else if (state == NetworkInfo.State.DISCONNECTING) {

                } else {
                    mWifiManager.setWifiEnabled(true);
                }
            } else {
                // WIFI_STATE_CHANGED carries the state under "wifi_state". A missing extra is
                // treated as disabled, which turns Wi-Fi back on.
                int wifiState = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_DISABLED);
                logger.logErrorDetail(getClass().getName(), "onReceive", "" + wifiState, "");
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {

                } else if (wifiState == WifiManager.WIFI_STATE_DISABLING) {

                } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    mWifiManager.setWifiEnabled(true);
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLING) {

                } else {
                    mWifiManager.setWifiEnabled(true);
                }
            }
        }

        protected abstract void onRetry();
        protected abstract void onConnected(WifiInfo wifiInfo);
    }

    /**
     * Run by mTimer every SCHEDULE_PERIOD_MS. The first three runs only count down, and the fourth
     * ends the attempt.
     */
    private class ConnectTimeoutTask extends TimerTask {
        int mTicksLeft = 3;
        int mNetworkId;

        public ConnectTimeoutTask(int networkId) {
            mNetworkId = networkId;
        }

        @Override
        public void run() {
            // Post-decrement: runs see 3, 2 and 1 and return. The fourth sees 0, leaves -1 and
            // falls through, about 40 s after scheduling.
            if (mTicksLeft-- > 0) {
                return;
            } else {
                logger.logErrorDetail(getClass().getName(), "run", "" + mTicksLeft, "");
                // Done under the monitor, together with the null check, so RetryConnectReceiver's
                // own cleanup and destroy do not unregister it again.
                synchronized (WifiConnector.this) {
                    if (mRetryReceiver != null) {
                        context.unregisterReceiver(mRetryReceiver);
                        mRetryReceiver = null;
                    }
                }
                // The failure is broadcast only while the timer is still set, so an attempt
                // already ended by a join or by RetryConnectReceiver giving up is not reported
                // twice.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;

                    HotSpotService.sendResultBroadcast(HotSpotService.ACTION_CONNECT_WIFI_ANS, HotSpotService.STATUS_FAIL, HotSpotService.FAIL_CODE, context);
                }

            }
        }
    }

    /**
     * Local receiver for the handshake answer. On a success status it starts TransferWaitReceiver
     * for the same network. It unregisters itself after the first intent it receives, so it
     * handles a single answer.
     */
    private class ConnectResultReceiver extends BroadcastReceiver {
        int mNetworkId;
        WifiManager mWifiManager;

        public ConnectResultReceiver(WifiManager wifiMgr, int networkId) {
            mNetworkId = networkId;
            mWifiManager = wifiMgr;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(HotSpotService.ACTION_CONNECT_WIFI_ANS)) {
                String status = intent.getStringExtra(HotSpotService.EXTRA_STATUS);
                logger.logErrorDetail(getClass().getName(), "onReceive", HotSpotService.ACTION_CONNECT_WIFI_ANS, status);
                if (status.equals(HotSpotService.STATUS_SUCC)) {
                    synchronized (WifiConnector.this) {
                        mTransferWaitReceiver = new TransferWaitReceiver(
                                mWifiManager, mNetworkId);
                        mTransferWaitReceiver.register();
                    }
                }
            }

            // Runs for every received answer, success or failure.
            LocalBroadcastManager.getInstance(WifiConnector.this.context).unregisterReceiver(this);
            mConnectResultReceiver = null;
        }

        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(HotSpotService.ACTION_CONNECT_WIFI_ANS);
            LocalBroadcastManager.getInstance(WifiConnector.this.context).registerReceiver(this, intentFilter);
        }
    }

    /**
     * The SSID must be in peer-hotspot form, since the user name and id are taken from the object
     * parseHotSpot builds from it.
     */
    public void saveConnectInfo(String ssid, String bssid, String password) {
        mSsid = ssid;
        mBssid = bssid;
        TclHotSpot hotSpot = parseHotSpot(mSsid, mBssid, password ,-1);
        assert (hotSpot != null);
        setUser(hotSpot.getUserName(), hotSpot.getUserId());
    }

    /**
     * The scan-results receiver is registered right away with top priority, so scans are handled
     * from construction until destroy unregisters it.
     */
    public WifiConnector(Handler handler, HotSpotService service, String peerHost, int peerPort) throws IOException {
        super(handler, service, peerHost, peerPort);

        mWifiManager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);

        mScanFilter = new IntentFilter();
        mScanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mScanFilter.setPriority(Integer.MAX_VALUE);
        mScanReceiver = new ScanResultReceiver();
        context.registerReceiver(mScanReceiver, mScanFilter);
    }

    /**
     * If Wi-Fi is already connected to the stored BSSID, it skips joining and goes straight to the
     * handshake. Otherwise it joins with the stored values, so mSsid and mBssid must be set
     * beforehand.
     */
    @Override
    void onStart() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifiState = networkInfo.getState();

        boolean connected = (wifiState == NetworkInfo.State.CONNECTED);
        if (connected) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo.getBSSID().equals(mBssid)) {
                peerHost = getGatewayAddress(context, wifiInfo.getBSSID());
                startPeerHandshake(peerHost, wifiMgr, wifiInfo.getNetworkId());
                return;
            }
        }
        connect(mSsid, mBssid, mPassword);
    }

    /**
     * Rejoins the target without the hotspot shutdown and retry receiver that connect sets up. It
     * reuses a saved configuration with a matching quoted SSID or adds an open one with a random
     * static address, then enables it. A timeout is started only if none is running.
     */
    public void connectWithWifiManager(String ssid, String bssid, String password) {
        mPassword = password;
        saveConnectInfo(ssid, bssid, password);
        boolean capable = true;
        int networkId = -1;
        mWifiManager.setWifiEnabled(true);
        List<WifiConfiguration> cfgList = mWifiManager.getConfiguredNetworks();
        if (cfgList != null) {
            for (WifiConfiguration cfg : cfgList) {
                // Configured SSIDs are stored in quotes, hence the added quotes; the first match
                // wins.
                if (cfg.SSID.equals("\"" + ssid + "\"")) {
                    networkId = cfg.networkId;
                    NetworkConfigUtil.savedNetworkId = networkId;
                    break;
                }
            }
        }
        if (networkId == -1) {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + ssid + "\"";

            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // Open network with a random static address in the hotspot's subnet.
            NetworkConfigUtil.StaticIpConfig staticIpConfig = new NetworkConfigUtil.StaticIpConfig();
            String ip = "192.168.43";
            if (ssid.contains("#1"))
                ip = "192.168.1";
            staticIpConfig.ip = ip + "." + ((int)(2 + Math.random() * 252));
            staticIpConfig.netmask = "255.255.255.0";
            staticIpConfig.dns = ip + ".1";
            staticIpConfig.gateway = ip + ".1";
            NetworkConfigUtil.staticIpConfig = staticIpConfig;
            NetworkConfigUtil.applyStaticIpSettings(wifiConfig);
            networkId = mWifiManager.addNetwork(wifiConfig);
            NetworkConfigUtil.savedNetworkId = networkId;
        }

        // If Wi-Fi is off, the result of turning it on decides whether to proceed; if it is on, IP
        // settings are reset instead.
        if (!mWifiManager.isWifiEnabled()) {
            capable = mWifiManager.setWifiEnabled(true);
        } else {
            NetworkConfigUtil.resetIpSettings();
        }

        logger.logErrorDetail(getClass().getName(), "startToConnect", "" + networkId, "" + capable);
        if (capable) {
            mWifiManager.enableNetwork(networkId, true);
            // A rejoin within a running attempt keeps that attempt's timer, so the attempt still
            // ends on time. The first timeout check runs 10 s after scheduling, then every 10 s.
            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.schedule(new ConnectTimeoutTask(networkId), SCHEDULE_PERIOD_MS, SCHEDULE_PERIOD_MS);
            }
        } else {
            // Failure is reported with the same answer action the handshake uses, so listeners see
            // join and handshake failures alike.
            HotSpotService.sendResultBroadcast(HotSpotService.ACTION_CONNECT_WIFI_ANS, HotSpotService.STATUS_FAIL, HotSpotService.FAIL_CODE, context);
        }
    }
    
    /**
     * Full join for a new attempt: hotspot off, an early exit when the peer is already joined,
     * removal of another peer network, a fresh retry receiver, then the same find-or-add and
     * enable steps as connectWithWifiManager.
     */
    public void connect(String ssid, String bssid, String password) {
        mPassword = password;
        saveConnectInfo(ssid, bssid, password);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // Turn the own hotspot off before joining the peer's one.
            Method setWifiApEnabled = wifiManager.getClass().getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // A null configuration with false asks for the hotspot to be turned off. Reflection
            // failures are only printed, and the join continues.
            setWifiApEnabled.invoke(wifiManager, null, false);
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            // Already on the peer's BSSID. The handshake starts only if the gateway starts with the
            // peer host prefix setting. Otherwise Wi-Fi is switched off here and turned back on below, which
            // forces a fresh association.
            if (bssid.equals(info.getBSSID())) {
                peerHost = getGatewayAddress(context, bssid);
                // The handshake starts only if the gateway begins with the peer_host_prefix
                // string. Otherwise Wi-Fi is switched off here and turned back on below, which
                // forces a fresh association.
                if (peerHost.startsWith(context.getString(R.string.peer_host_prefix))) {
                    startPeerHandshake(peerHost, wifiManager, info.getNetworkId());
                    return;
                }
                wifiManager.setWifiEnabled(false);
            } else {
                // When connected to a different network that parses as a peer hotspot, that
                // network is removed so it cannot compete with the new target.
                TclHotSpot hs = parseHotSpot(info.getSSID(), info.getBSSID(), null, -1);
                if (hs != null) {
                    wifiManager.removeNetwork(info.getNetworkId());
                }
            }
        }

        // Registered before the network is enabled below, so the CONNECTED broadcast for this join
        // reaches it.
        mRetryReceiver = new RetryConnectReceiver(wifiManager, 0);
        mRetryReceiver.register();
        boolean capable = true;

        // Read after any removal or Wi-Fi toggle above; WifiStateReceiver compares later
        // connections against this id.
        info = wifiManager.getConnectionInfo();
        mNetworkId = info.getNetworkId();
        NetworkConfigUtil.rememberNetworkId(mNetworkId);

        int netid;
        wifiManager.setWifiEnabled(true);
        List<WifiConfiguration> cfgList = wifiManager.getConfiguredNetworks();
        if (cfgList != null) {
            netid = -1;
            for (WifiConfiguration cfg : cfgList) {
                if (cfg.SSID.equals("\"" + ssid + "\"")) {
                    netid = cfg.networkId;
                    NetworkConfigUtil.savedNetworkId = netid;
                    break;
                }
            }
        } else
            netid = -1;

        if (netid == -1) {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + ssid + "\"";

            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // Open network with a random static address in the hotspot's subnet.
            NetworkConfigUtil.StaticIpConfig staticIpConfig = new NetworkConfigUtil.StaticIpConfig();
            String ip = "192.168.43";
            if (ssid.contains("#1"))
                ip = "192.168.1";
            staticIpConfig.ip = ip + "." + ((int)(2 + Math.random() * 252));
            staticIpConfig.netmask = "255.255.255.0";
            staticIpConfig.dns = ip + ".1";
            staticIpConfig.gateway = ip + ".1";
            NetworkConfigUtil.staticIpConfig = staticIpConfig;
            NetworkConfigUtil.applyStaticIpSettings(wifiConfig);
            netid = wifiManager.addNetwork(wifiConfig);
            NetworkConfigUtil.savedNetworkId = netid;
        }

        if (!wifiManager.isWifiEnabled()) {
            capable = wifiManager.setWifiEnabled(true);
        } else {
            NetworkConfigUtil.resetIpSettings();
        }

        logger.logErrorDetail(getClass().getName(), "startToConnect", "" + netid, "" + capable);
        if (capable) {
            wifiManager.enableNetwork(netid, true);
            // Unlike connectWithWifiManager, a running timer is cancelled and replaced, so each
            // connect call gets its own full timeout window.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(new ConnectTimeoutTask(netid), SCHEDULE_PERIOD_MS, SCHEDULE_PERIOD_MS);
        } else {
            HotSpotService.sendResultBroadcast(HotSpotService.ACTION_CONNECT_WIFI_ANS, HotSpotService.STATUS_FAIL, HotSpotService.FAIL_CODE, context);
        }
    }

    /**
     * Replaces any earlier answer receiver with one for this network, then sends the hello.
     * Because the receiver is registered first, an answer to the hello finds a listener.
     */
    protected void startPeerHandshake(String peerHost, WifiManager wifiMgr, int networkId) {
        if (mConnectResultReceiver != null) {
            logger.logErrorDetail(getClass().getName(), "sayHelloToPeer", "Not null mConnectResultRecevier", "");
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mConnectResultReceiver);
        }

        mConnectResultReceiver = new ConnectResultReceiver(wifiMgr, networkId);
        mConnectResultReceiver.register();

        super.startHello(peerHost);
    }

    /**
     * Unregisters each receiver still held, under the monitor, then lets the superclass tear down,
     * then disconnects on a new thread. ACTION_DESTROY_ANS success is broadcast even if disconnect
     * throws, but WifiReconnectTask runs only when disconnect returns normally.
     */
    @Override
    void destroy() {
        synchronized (this) {
            if (mTransferWaitReceiver != null) {
                context.unregisterReceiver(mTransferWaitReceiver);
                mTransferWaitReceiver = null;
            }

            if (mRetryReceiver != null) {
                context.unregisterReceiver(mRetryReceiver);
                mRetryReceiver = null;
            }

            if (mConnectResultReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mConnectResultReceiver);
            }

            if (mScanReceiver != null && context != null) {
                context.unregisterReceiver(mScanReceiver);
                mScanReceiver = null;
            }
        }

        super.destroy();

        Runnable terminator = new Runnable() {

            @Override
            public void run() {

                try {
                    disconnect();
                    WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                } finally {
                    HotSpotService.sendStatusBroadcast(HotSpotService.ACTION_DESTROY_ANS, HotSpotService.STATUS_SUCC, context);
                }
                Runnable rt = new WifiReconnectTask(context);
                rt.run();
            }
        };

        Thread t = new Thread(terminator);
        t.start();

    }

    /**
     * A saved network counts as a peer hotspot when parseHotSpot accepts its SSID, and each such
     * network is disabled and then removed. Nothing happens when the configured list is null.
     */
    public static void removeSavedNetworks(WifiManager wifiMgr) {
        // Remove every saved network that is a Hi Share hotspot.
        List<android.net.wifi.WifiConfiguration> cfgList = wifiMgr.getConfiguredNetworks();
        if (cfgList != null) {
            for (android.net.wifi.WifiConfiguration cfg : cfgList) {
                TclHotSpot hs = parseHotSpot(cfg.SSID, cfg.BSSID, null, -1);
                if (hs != null) {
                    wifiMgr.disableNetwork(cfg.networkId);
                    wifiMgr.removeNetwork(cfg.networkId);
                }
            }
        }
    }

    private void startWifiScan() {
        // A false return is only logged. Results, when they come, arrive through
        // ScanResultReceiver.
        boolean scanning = mWifiManager.startScan();
        if (!scanning) {
            logger.logErrorDetail(getClass().getName(), "run", "ScanFailed", "");
        }
    }

    /**
     * One-shot: it unregisters itself on the first connectivity broadcast. It starts a scan only
     * when Wi-Fi reports CONNECTED, DISCONNECTED or SUSPENDED, and with no active network at all
     * it does not scan.
     */
    BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // get Wi-Fi status
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getActiveNetworkInfo() == null) {
                logger.logErrorDetail(getClass().getName(), "onReceive", "netWorkInfo null", "");
                context.unregisterReceiver(this);
            } else {
                NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo.State wifiState = wifiNetworkInfo.getState();
                boolean isWifiConnected = wifiState == NetworkInfo.State.CONNECTED
                        || wifiState == NetworkInfo.State.DISCONNECTED
                        || wifiState == NetworkInfo.State.SUSPENDED;
                if(isWifiConnected) {
                    startWifiScan();
                    context.unregisterReceiver(this);
                } else {
                    context.unregisterReceiver(this);
                }
            }
        }
    };

    /**
     * Keeps only scan results whose SSID parses as a peer hotspot, hands that list to
     * HotSpotScanner and broadcasts it. An empty list is still sent with a success status.
     */
    class ScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> scanResults = HotSpotScanner
                    .getScanResults(mWifiManager);

            TclHotSpot hs;
            ArrayList<TclHotSpot> hsList = new ArrayList<>();
            if (scanResults != null) {
                for (ScanResult scanResult : scanResults) {
                    hs = parseHotSpot(scanResult.SSID, scanResult.BSSID,
                            scanResult.capabilities, scanResult.level);
                    if (hs != null) {
                        hsList.add(hs);
                    }
                }
            }

            HotSpotScanner.getInstance().setHotSpots(hsList);
            HotSpotScanner.getInstance().updateHotSpots(hsList);

            logger.logErrorDetail("onReceive", getClass().getName(), "scanDone", ""
                    + hsList.size());
            HotSpotService.sendResultBroadcast(HotSpotService.ACTION_SCAN_WIFI_ANS, HotSpotService.STATUS_SUCC, hsList,
                    WifiConnector.this.context);
        }
    }

    /**
     * If the hotspot is in any state but disabled, failed or disabling, it is turned off with its
     * current configuration, Wi-Fi is enabled, and scanning waits for a connectivity broadcast. If
     * the hotspot is off and Wi-Fi is off, Wi-Fi is enabled and the scan waits the same way.
     * Otherwise the scan starts at once.
     */
    public void startScanning(Context context) {
        logger.logErrorDetail("startToScan", getClass().getName(), "startToScan", "");
        int wifiApState = ApTransporter.getApState(mWifiManager);
        // Turn the hotspot off first unless it is already disabled, disabling or failed.
        if (wifiApState != ApTransporter.STATE_DISABLED && wifiApState != ApTransporter.STATE_FAILED && wifiApState != ApTransporter.STATE_DISABLING) {
            Method getApConfigurationMethod;
            try {
                getApConfigurationMethod = mWifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
                getApConfigurationMethod.setAccessible(true);
                ApTransporter.setApEnabled((WifiConfiguration) getApConfigurationMethod.invoke(mWifiManager), mWifiManager, false);
                mWifiManager.setWifiEnabled(true);

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // The scan waits for the next connectivity broadcast, handled by
                // mConnectivityReceiver, rather than starting right after the switch.
                context.registerReceiver(mConnectivityReceiver, intentFilter);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                logger.logError(e, getClass().getName(), "onReceive", "startToScan");
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                logger.logError(e, getClass().getName(), "onReceive", "startToScan");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                logger.logError(e, getClass().getName(), "onReceive", "startToScan");
            }
        } else if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(mConnectivityReceiver, intentFilter);
        } else {
            startWifiScan();
        }
    }

    /**
     * Quotes are stripped only from SSIDs longer than three characters, so a quoted two-character
     * name is unwrapped. A name made of SSID_PREFIX, then 7, then Bob yields user id 7 and nick
     * name Bob. Names without the prefix return null.
     */
    public static TclHotSpot parseHotSpot(String ssid, String bssid, String capabilities, int level) {
        String hotSpotName;
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 3) {
            hotSpotName = ssid.substring(1, ssid.length() - 1);
        } else {
            hotSpotName = ssid;
        }

        String nickName;
        int userId;
        TclHotSpot hotSpot = null;

        try {
            // parse user info: one digit of user id after the prefix, then the nick name.
            if (hotSpotName.startsWith(SSID_PREFIX)) {
                // The name needs the id digit plus at least one nick-name character.
                if (hotSpotName.length() < SSID_PREFIX.length() + 2) {
                    return null;
                }
                String userIdStr = hotSpotName.substring(SSID_PREFIX.length(),
                        SSID_PREFIX.length() + 1);
                // A non-digit here, such as a letter, throws NumberFormatException, and the method
                // returns null.
                userId = Integer.parseInt(userIdStr);
                nickName = hotSpotName.substring(SSID_PREFIX.length() + 1);

                // A level of -1 marks a network with no signal reading, as passed for saved and
                // current networks, so the constructor without level is used; scan results pass
                // their real level.
                if (level != -1) {
                    hotSpot = new TclHotSpot(hotSpotName, bssid, nickName, userId,
                            1073741824, capabilities,
                            level);
                } else {
                    hotSpot = new TclHotSpot(hotSpotName, bssid, nickName, userId,
                            1073741824, capabilities);
                }
            }

        } catch (NumberFormatException e) {
            hotSpot = null;
        }

        return hotSpot;
    }
}
