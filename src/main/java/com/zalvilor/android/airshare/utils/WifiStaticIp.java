/*
 * Assigns a static IPv4 setup to the Wi-Fi network the device is connected to. It first finds the
 * saved WifiConfiguration whose network id matches the current connection. Below API 11 it writes
 * fixed values to the global static-IP keys in Settings.System. Otherwise it uses reflection to
 * set the config's ipAssignment enum to STATIC and to replace the address, route or gateway, and
 * DNS lists inside its linkProperties object. It then hands the changed config to updateNetwork.
 * The helpers read the public linkProperties field and the private list fields inside it by name.
 */
package com.zalvilor.android.airshare.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WifiStaticIp {

    /**
     * 为当前连接的wifi设置固定的静态ip
     */
    public static void setStaticIp(Context context, int prefix,String str) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        List<WifiConfiguration> configuredNetworks = wifiManager
                .getConfiguredNetworks();
        // Stays null when the configured list is null or no entry matches the connected network
        // id.
        WifiConfiguration wifiConfiguration = null;
        if (configuredNetworks != null) {
            for (WifiConfiguration configuration : configuredNetworks) {
                if (configuration.networkId == connectionInfo.getNetworkId()) {
                    wifiConfiguration = configuration;
                    break;
                }
            }
        }

        // Below API 11 the settings are global keys rather than per-network fields;
        // WIFI_USE_STATIC_IP set to 1 turns on the static values written after it.
        if (Build.VERSION.SDK_INT < 11) {
            ContentResolver resolver = context.getContentResolver();
            Settings.System.putInt(resolver, Settings.System.WIFI_USE_STATIC_IP, 1);
            Settings.System.putString(resolver, Settings.System.WIFI_STATIC_IP,"192.168.0.202");
            Settings.System.putString(
                    resolver,
                    Settings.System.WIFI_STATIC_NETMASK,
                    "255.255.255.0");
            Settings.System
                    .putString(resolver, Settings.System.WIFI_STATIC_GATEWAY,"192.168.0.1");
            Settings.System.putString(resolver, Settings.System.WIFI_STATIC_DNS1,"192.168.0.1");
            Settings.System.putString(resolver, Settings.System.WIFI_STATIC_DNS2,"61.134.1.9");

        } else {
            // The caller's address and prefix length are applied; the gateway is host 1 of the
            // address's /24 network, e.g. 192.168.0.1 for 192.168.0.202.
            String ip = str;
            // An address without a dot makes lastIndexOf return -1, so substring throws here,
            // outside the try block, and the exception reaches the caller.
            String gateway = str.substring(0, str.lastIndexOf('.')) + ".1";

            // Each step changes only the config object, and updateNetwork then applies all of them
            // together; any exception skips the remaining steps and updateNetwork, and the failure
            // is printed. The gateway address is also used as the only DNS server.
            try {
                setIpAssignment("STATIC", wifiConfiguration);
                setLinkAddress(InetAddress.getByName(ip), prefix, wifiConfiguration);
                setGateway(InetAddress.getByName(gateway), wifiConfiguration);
                setDnsServer(InetAddress.getByName(gateway), wifiConfiguration);
                wifiManager.updateNetwork(wifiConfiguration);
                System.out.println("静态ip设置成功！");
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("静态ip设置失败！");
            }
        }
    }

    /**
     * The string must name a constant of the field's enum type; otherwise Enum.valueOf throws
     * IllegalArgumentException.
     */
    static void setIpAssignment(String assign, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException {

        setEnumField(wifiConf, assign, "ipAssignment");

    }

    /**
     * Returns without change when linkProperties is null; otherwise it clears the address list and
     * adds one LinkAddress built from the address and prefix length.
     */
    static void setLinkAddress(InetAddress inetAddr, int prefixLength,
                                       WifiConfiguration wifiConf) throws SecurityException,
            IllegalArgumentException, NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException, ClassNotFoundException,
            InstantiationException, InvocationTargetException {

        Object linkProperties = getFieldValue(wifiConf, "linkProperties");
        if (linkProperties == null)
            return;

        Class laClass = Class.forName("android.net.LinkAddress");
        Constructor laConstructor = laClass.getConstructor(InetAddress.class,
                int.class);
        Object linkAddress = laConstructor.newInstance(inetAddr, prefixLength);

        ArrayList mLinkAddresses = (ArrayList) getPrivateFieldValue(
                linkProperties, "mLinkAddresses");
        mLinkAddresses.clear();
        mLinkAddresses.add(linkAddress);
    }

    /**
     * From API 14 the route list holds RouteInfo objects built from the gateway, while earlier
     * levels keep bare InetAddress values in mGateways; in both cases the list is cleared first,
     * so one gateway remains.
     */
    static void setGateway(InetAddress gateway, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException, ClassNotFoundException,
            NoSuchMethodException, InstantiationException,
            InvocationTargetException

    {
        Object linkProperties = getFieldValue(wifiConf, "linkProperties");
        if (linkProperties == null)
            return;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Class routeInfoClass = Class.forName("android.net.RouteInfo");
            Constructor routeInfoConstructor = routeInfoClass
                    .getConstructor(InetAddress.class);
            Object routeInfo = routeInfoConstructor.newInstance(gateway);

            ArrayList mRoutes = (ArrayList) getPrivateFieldValue(linkProperties,
                    "mRoutes");
            mRoutes.clear();
            mRoutes.add(routeInfo);

        } else {
            ArrayList mGateways = (ArrayList) getPrivateFieldValue(linkProperties,
                    "mGateways");
            mGateways.clear();
            mGateways.add(gateway);
        }
    }

    /**
     * getField finds public fields, including inherited ones, and throws NoSuchFieldException for
     * any other field.
     */
    private static Object getFieldValue(Object target, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {

        Field field = target.getClass().getField(name);
        return field.get(target);
    }

    /**
     * Replaces the whole DNS list with the single given server, and returns without change when
     * linkProperties is null.
     */
    static void setDnsServer(InetAddress dns, WifiConfiguration wifiConf)
            throws SecurityException, IllegalArgumentException,
            NoSuchFieldException, IllegalAccessException {

        Object linkProperties = getFieldValue(wifiConf, "linkProperties");
        if (linkProperties == null)
            return;

        ArrayList mDnses = (ArrayList) getPrivateFieldValue(linkProperties,
                "mDnses");
        mDnses.clear();
        mDnses.add(dns);

    }

    /**
     * getDeclaredField searches only the runtime class's own fields, not its superclasses;
     * setAccessible is needed to read a private field.
     */
    private static Object getPrivateFieldValue(Object target, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {

        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * The field's declared type is used as the enum class, so the value is resolved against the
     * field's own enum.
     */
    private static void setEnumField(Object target, String value, String name)
            throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {

        Field field = target.getClass().getField(name);
        field.set(target, Enum.valueOf((Class<Enum>) field.getType(), value));
    }

}
