package com.zalvilor.android.airshare.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.bean.TclHotSpot;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class WifiApConnector {

	private static final int INVALID_NETWORK_ID = -1;
	/**
	 * SSID of the last connection attempt; it is set only once an attempt gets past the
	 * already-connected check.
	 */
	public static String lastSsid;
	private static long lastConnectTime;
	/**
	 * Milliseconds during which a different SSID is refused after an attempt.
	 */
	private static final long CONNECT_TIMEOUT = 3 * 1000;

	public static void connect(List<TclHotSpot> hotSpots) {
		// A null or empty list does nothing. The list is sorted in place, so the caller's order
		// changes.
		if (hotSpots == null || hotSpots.size() == 0) {
			return;
		}
		Collections.sort(hotSpots, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareLevels((TclHotSpot) o1, (TclHotSpot) o2);
			}

			public int compareLevels(TclHotSpot s1, TclHotSpot s2) {
				// Sorts by level in descending order; for example, levels 3 and 5 put the 5 first.
				return s2.getLevel() - s1.getLevel();
			}
		});
		String ssid = hotSpots.get(0).getSsid();
		// Within 3000 ms of the last attempt a different SSID is skipped, but the same SSID still
		// goes on, so repeated calls for one hotspot are not blocked.
		if (!TextUtils.isEmpty(lastSsid) && !lastSsid.equals(ssid)
				&& System.currentTimeMillis() - lastConnectTime < CONNECT_TIMEOUT) {
			return;
		}
		String bssid = hotSpots.get(0).getBssid();

		final WifiManager wifiManager = (WifiManager) SmartShare.getInstance().getSystemService(Context.WIFI_SERVICE);
		try {
			// setWifiApEnabled is not public, so it is looked up by reflection and called with a
			// null configuration and false. Any failure is printed and the method goes on.
			Method method = wifiManager.getClass().getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.invoke(wifiManager, (WifiConfiguration) null, false);
			if (!wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		WifiInfo info = wifiManager.getConnectionInfo();
		// If the device is already associated with this BSSID, it returns before the throttle time
		// and lastSsid are updated.
		if (info != null && bssid.equals(info.getBSSID())) {

			return;
		}
		lastConnectTime = System.currentTimeMillis();
		lastSsid = ssid;
		WifiConfiguration c = createConfiguration(ssid, bssid);


		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		int networkId = INVALID_NETWORK_ID;
		if (configs != null) {
			networkId = INVALID_NETWORK_ID;
			for (WifiConfiguration existingConfig : configs) {
				// c.SSID is quoted, so this matches saved configurations stored with quotes. When
				// several match, the last one's id is kept.
				if (c.SSID.equals(existingConfig.SSID)) {
					networkId = existingConfig.networkId;
				}
			}
		}
		if (networkId == INVALID_NETWORK_ID) {
			// API 21 and up use the StaticIpConfiguration getter and setter methods; older
			// versions write the ipAssignment and linkProperties fields.
			if (Build.VERSION.SDK_INT >= 21) {
				try {
					setStaticIpViaReflection(c);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			} else {
				setStaticIp(c);
			}

			wifiManager.updateNetwork(c);
			// updateNetwork runs first on the new configuration; the id used afterwards is the one
			// addNetwork returns.
			networkId = wifiManager.addNetwork(c);

		}
		// The configuration is saved only when Wi-Fi is already on.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		} else {
			wifiManager.saveConfiguration();
		}
		// The found or added network is then joined.
		wifiManager.enableNetwork(networkId, true);
	}

	private static WifiConfiguration createConfiguration(String ssid, String bssid) {

		WifiConfiguration c = new WifiConfiguration();
		String mSSID = ssid;
		// WifiConfiguration expects a text SSID wrapped in double quotes, and the lookup in
		// connect depends on this form.
		c.SSID = "\"" + mSSID + "\"";
		c.BSSID = bssid;
		c.wepTxKeyIndex = 0;
		c.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		c.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		c.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		c.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		// Key management NONE makes this an open network; the cipher and protocol bits are set
		// alongside it.
		c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		c.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		c.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		c.allowedPairwiseCiphers.set(3);
		c.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		c.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		c.status = WifiConfiguration.Status.ENABLED;
		return c;
	}

	private static void setStaticIp(WifiConfiguration configuration) {

		try {
			// Nothing is changed at API 11 or below.
			if (Build.VERSION.SDK_INT > 11) {
				String ipAddress = generateIpAddress("");
				String gateway = ipAddress.substring(0, ipAddress.lastIndexOf(".")) + ".1";
				setIpAssignment("STATIC", configuration); //"STATIC" or "DHCP" for dynamic setting
				InetAddress inetAddress = InetAddress.getByName(ipAddress);

				// A null here, from a missing field or any reflection failure, selects the
				// Settings.System path below instead of editing linkProperties.
				Object linkProperties = getConfigField(configuration, "linkProperties");
				if (linkProperties != null) {
					Object linkAddress = Class.forName("android.net.LinkAddress")
							.getConstructor(InetAddress.class, int.class).newInstance(inetAddress, 24);
					Class.forName("android.net.LinkProperties").getDeclaredMethod("addLinkAddress", LinkAddress.class)
							.invoke(linkProperties, linkAddress);
				}
				InetAddress gatewayAddr = InetAddress.getByName(gateway);
				if (Build.VERSION.SDK_INT >= 14 && linkProperties != null) {
					Object routeInfo = Class.forName("android.net.RouteInfo")
							.getConstructor(InetAddress.class).newInstance(gatewayAddr);
					Class.forName("android.net.LinkProperties").getDeclaredMethod("addRoute", RouteInfo.class)
							.invoke((LinkProperties) linkProperties, routeInfo);
				}

				try {
					InetAddress inetAddr = InetAddress.getByName(gateway);
					if (linkProperties == null) {
						ContentResolver res = SmartShare.getInstance().getContentResolver();
						// make sure it's disabled mode first
						android.provider.Settings.System.putString(res, "wifi_use_static_ip", "0");
						android.provider.Settings.System.putString(res, "wifi_static_ip", ipAddress);
						android.provider.Settings.System.putString(res, "wifi_static_netmask", "255.255.255.0");
						android.provider.Settings.System.putString(res, "wifi_static_dns1", gateway);
						android.provider.Settings.System.putString(res, "wifi_static_dns2", "8.8.8.8");
						android.provider.Settings.System.putString(res, "wifi_static_gateway", gateway);
						// The flag is set to 1 only after all the static values have been written.
						android.provider.Settings.System.putString(res, "wifi_use_static_ip", "1");
					}
					Class<?> clz = Class.forName("android.net.LinkProperties");
					java.lang.reflect.Method method;
					// the DNS setter differs between platform versions
					try {
						// Tries addDns, then setDnsServers, then addDnsServer. If all three are
						// missing, the last NoSuchMethodException reaches the outer catch.
						method = clz.getDeclaredMethod("addDns", InetAddress.class);
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						try {
							method = clz.getDeclaredMethod("setDnsServers", InetAddress.class);
						} catch (NoSuchMethodException e1) {
							method = clz.getDeclaredMethod("addDnsServer", InetAddress.class);
							e1.printStackTrace();
						}
					}
					// The gateway address also serves as the DNS server.
					method.invoke(linkProperties, inetAddr);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Any failure is printed, and the configuration stays as far as it got.
			e.printStackTrace();
		}
	}

	private static void setStaticIpViaReflection(WifiConfiguration configuration) throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException, InstantiationException, UnknownHostException, NoSuchFieldException {
		// The current IP assignment is read only to learn its enum class, which is then used to
		// find setIpAssignment and the STATIC constant.
		Object ipAssignment = configuration.getClass().getMethod("getIpAssignment").invoke(configuration);
		Class<?> ipAssignClass = ipAssignment.getClass();
		Object staticIpConfig = configuration.getClass().getMethod("getStaticIpConfiguration").invoke
				(configuration);
		configuration.getClass().getMethod("setIpAssignment", ipAssignClass)
				.invoke(configuration, Enum.valueOf((Class<Enum>) ipAssignClass, "STATIC"));

		// When there is no existing static configuration, a new StaticIpConfiguration is created.
		if (staticIpConfig == null) {
			Class<?> staticIpConfigClass = Class.forName("android.net.StaticIpConfiguration");
			staticIpConfig = staticIpConfigClass.newInstance();
		}
		String ipAddress = generateIpAddress("");
		Constructor<LinkAddress> constructor = LinkAddress.class
				.getConstructor(InetAddress.class, int.class);
		LinkAddress linkAddress = constructor.newInstance(InetAddress.getByName(ipAddress), 24);
		staticIpConfig.getClass().getField("ipAddress").set(staticIpConfig, linkAddress);
		String gateway = ipAddress.substring(0, ipAddress.lastIndexOf(".")) + ".1";
		InetAddress inetAddress = InetAddress.getByName(gateway);
		staticIpConfig.getClass().getField("gateway").set(staticIpConfig, inetAddress);
		InetAddress inetDns = InetAddress.getByName(gateway);
		List<InetAddress> dnses = (List<InetAddress>) staticIpConfig.getClass().getField("dnsServers").get(staticIpConfig);
		// clear first
		dnses.clear();
		// After the clear, the DNS list is exactly the gateway followed by 8.8.8.8.
		dnses.add(inetDns);
		dnses.add(InetAddress.getByName("8.8.8.8"));
		// The filled object is written back. Any reflection failure here propagates to connect,
		// which prints it.
		configuration.getClass().getMethod("setStaticIpConfiguration", staticIpConfig.getClass()).invoke(configuration, staticIpConfig);

	}

	public static String generateIpAddress(String group) {
		int ipYear = 43;
		// nextInt(253) gives 0 to 252, so the last octet is 2 to 254.
		int ipFirst = new Random().nextInt(253) + 2;
		// For the third octet, X gives 1, Z gives 42, and Y, an empty group or anything else gives
		// 43. For example, an empty group and a draw of 55 yield 192.168.43.57.
		if ("Y".equals(group)) {
			ipYear = 43;
		} else if ("X".equalsIgnoreCase(group)) {
			ipYear = 1;
		} else if ("Z".equalsIgnoreCase(group)) {
			ipYear = 42;
		}
		return "192.168." + ipYear + "." + ipFirst;
	}

	public static void setIpAssignment(String assign, WifiConfiguration config) {
		try {
			Field ipAssignment = config.getClass().getField("ipAssignment");
			// The string must name a constant of the field's enum type; otherwise valueOf throws
			// and the error is only printed.
			ipAssignment.set(config, Enum.valueOf((Class<Enum>) ipAssignment.getType(), assign));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Object getConfigField(WifiConfiguration obj, String name) {
		Object value = null;
		try {
			// getField finds public fields only, and any failure returns null.
			Field f = obj.getClass().getField(name);
			value = f.get(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}
