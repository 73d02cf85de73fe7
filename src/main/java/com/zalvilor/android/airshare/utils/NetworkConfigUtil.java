/*
 * Holds two pieces of shared static state: the id of the network joined for sharing, and the
 * address settings to give it. applyStaticIpSettings copies staticIpConfig into a given
 * WifiConfiguration. resetIpSettings later finds the remembered network by id and switches it back
 * to DHCP; rememberNetworkId must have run for that lookup to match.
 */
package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.zalvilor.android.airshare.SmartShare;

import java.net.InetAddress;
import java.util.List;

/**
 * Remembers the network joined for sharing and gives it a static address in the hotspot's subnet,
 * or puts it back on DHCP. The WifiConfiguration fields are set by WifiStaticIp's reflection.
 */
public class NetworkConfigUtil {

    /**
     * -1 means no network is remembered; no configured network has that id, so resetIpSettings
     * then finds nothing.
     */
    public static int savedNetworkId = -1;

    public static StaticIpConfig staticIpConfig;

    /**
     * Dotted IPv4 strings, parsed with InetAddress.getByName when applied.
     */
    public static class StaticIpConfig {
        public String ip;
        public String netmask;
        public String dns;
        public String gateway;
    }

    public static void rememberNetworkId(int networkId) {
        savedNetworkId = networkId;
    }

    /**
     * Writes staticIpConfig into the configuration; a platform without these fields keeps DHCP.
     */
    public static void applyStaticIpSettings(WifiConfiguration config) {
        if (staticIpConfig == null) {
            return;
        }
        try {
            WifiStaticIp.setIpAssignment("STATIC", config);
            WifiStaticIp.setLinkAddress(InetAddress.getByName(staticIpConfig.ip), prefixLength(staticIpConfig.netmask), config);
            WifiStaticIp.setGateway(InetAddress.getByName(staticIpConfig.gateway), config);
            WifiStaticIp.setDnsServer(InetAddress.getByName(staticIpConfig.dns), config);
        } catch (Exception e) {
            // A failure stops at that step, so earlier fields may already be set on the config.
            DebugLog.logDebugSimple("NetworkConfigUtil", "static ip not applied: " + e);
        }
    }

    /**
     * Puts the remembered network back on DHCP.
     */
    public static void resetIpSettings() {
        WifiManager wifiManager = (WifiManager) SmartShare.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        for (WifiConfiguration config : configs) {
            if (config.networkId == savedNetworkId) {
                try {
                    WifiStaticIp.setIpAssignment("DHCP", config);
                    wifiManager.updateNetwork(config);
                } catch (Exception e) {
                    DebugLog.logDebugSimple("NetworkConfigUtil", "ip settings not reset: " + e);
                }
                // Stops at the first match; a failed reset is logged, not retried.
                return;
            }
        }
    }

    private static int prefixLength(String netmask) throws Exception {
        int prefix = 0;
        for (byte b : InetAddress.getByName(netmask).getAddress()) {
            prefix += Integer.bitCount(b & 0xff);
        }
        return prefix;
    }
}
