/*
 * Puts the device back on its earlier network after a hotspot session, using the value stored
 * under pre_net_info. A numeric value is taken as a saved Wi-Fi network id and re-enabled, with
 * the access point turned off first. A non-numeric value is taken as an SSID and used to restart
 * the access point as an open network. This happens only while the access point is in state 13 and
 * its SSID starts with Hi Share_.
 */
package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.service.ApTransporter;

/**
 * Restores the saved Wi-Fi network or hotspot after a hotspot connection.
 */

public final class WifiHotspotManager {

    /**
     * Created eagerly when the class loads; the private constructor keeps this as the only
     * instance.
     */
    private static final WifiHotspotManager INSTANCE = new WifiHotspotManager();

    private WifiHotspotManager() {
    }

    public static WifiHotspotManager getInstance() {
        return INSTANCE;
    }

    /**
     * The default -1 parses but fails both branches, so it does nothing, and an empty value is
     * skipped at once. With a network id, Wi-Fi that is on is switched only when the current SSID
     * starts with Hi Share_, so a device on another network keeps it. Wi-Fi that is off is
     * switched on.
     */
    public void restoreWifiConnection() {
        String netInfo = (String) PrefsUtils.getValue("pre_net_info", "-1");
        if (!TextUtils.isEmpty(netInfo)) {
            int netId = -1;
            boolean hasError = false;
            try {
                netId = Integer.parseInt(netInfo);
            } catch (NumberFormatException e) {
                hasError = true;
            }

            WifiManager wm = (WifiManager) SmartShare.getInstance().getSystemService(Context.WIFI_SERVICE);

            if (!hasError && netId != -1) {
                if (wm.isWifiEnabled()) {
                    WifiInfo wifi = wm.getConnectionInfo();
                    if (wifi != null) {
                        String err = wifi.getSSID();
                        // The platform wraps the SSID in double quotes.
                        if (!TextUtils.isEmpty(err) && err.replace("\"", "").startsWith("Hi Share_")) {
                            enableSavedNetwork(netId, wm);
                        }
                    }
                } else {
                    enableSavedNetwork(netId, wm);
                }
            }
            // 13: hotspot enabled
            if (hasError && 13 == ApTransporter.getApState(wm)) {
                WifiConfiguration wc = ApTransporter.getApConfiguration(wm);
                if (wc != null && !TextUtils.isEmpty(wc.SSID)
                        && wc.SSID.startsWith("Hi Share_")) {
                    // The running access point is stopped before it is started again with the new
                    // configuration.
                    ApTransporter.setApEnabled(null, wm, false);
                    // The new configuration is open, with key management NONE and no pre-shared
                    // key, and uses the stored string as its SSID.
                    wc = new WifiConfiguration();
                    wc.SSID = netInfo;
                    wc.preSharedKey = null;
                    wc.BSSID = null;
                    wc.allowedProtocols.clear();
                    wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wc.allowedAuthAlgorithms.clear();
                    wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wc.allowedPairwiseCiphers.clear();
                    wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wc.allowedGroupCiphers.clear();
                    wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wc.allowedKeyManagement.clear();
                    wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    ApTransporter.setApEnabled(wc, wm, true);
                }
            }
        }
    }

    /**
     * Stops the access point when it is fully enabled, turns Wi-Fi on and connects to netId;
     * passing true to enableNetwork disables the other saved networks.
     */
    private void enableSavedNetwork(int netId, WifiManager wm) {
        if (ApTransporter.getApState(wm) == ApTransporter.STATE_ENABLED) {
            ApTransporter.setApEnabled(null, wm, false);
        }
        wm.setWifiEnabled(true);
        wm.enableNetwork(netId, true);
    }
}
