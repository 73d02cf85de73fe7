package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.bean.TclHotSpot;
import com.zalvilor.android.airshare.service.ApTransporter;

/**
 * Utils to help to check some network related application settings.
 *
 */

public class NetworkUtils {
	@SuppressWarnings("unused")
	private static final String TAG = NetworkUtils.class.getSimpleName();

	/**
	 * Check if the wifi network is connected or not.
	 * 
	 * @return True if the wifi network is available
	 */
	public static boolean isWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) SmartShare
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo != null) {
			return networkInfo.isAvailable() && networkInfo.isConnected();
		} else {
			return false;
		}
	}

	/**
	 * Get the type of the currently active network.
	 * 
	 * @return The active network type, or -1 if no network is connected
	 */
	public static int getActiveNetworkType() {
		int networkType = -1;
		ConnectivityManager manager = (ConnectivityManager) SmartShare
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()
				&& networkInfo.isConnected()) {
			networkType = networkInfo.getType();
		}
		return networkType;
	}

	/**
	 * @return True if the active network is available and connected
	 */
	public static boolean isNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) SmartShare
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo==null) {
			return false;
		}else{
			return networkInfo.isAvailable()&&networkInfo.isConnected();
		}
	}

	/**
	 * Check if the Http proxy setting should be enabled or not.
	 * 
	 * @param context
	 *            Context which can be used to get the content observer
	 * @return True if user want to use proxy
	 */
	public static boolean isHttpProxyEnabled(Context context) {
		// Defaults to true when the setting does not exist; any nonzero value counts as enabled.
		boolean proxyEnabled = true;
		try {
			int enable = Settings.Secure.getInt(context.getContentResolver(),
					"http_proxy_enabled");
			proxyEnabled = (enable == 0) ? false : true;
		} catch (Settings.SettingNotFoundException e) {}
		return proxyEnabled;
	}

	/**
	 * Return if the http proxy should only be used on wifi
	 * 
	 * @param context
	 *            Context which can be used to get the content observer
	 * @return True if the user chose to use the proxy only on wifi
	 */
	public static boolean isHttpProxyWifiOnly(Context context) {
		// Defaults to false when the setting does not exist.
		boolean proxyWifiOnly = false;
		try {
			int enable = Settings.Secure.getInt(context.getContentResolver(),
					"http_proxy_wifi_only");
			proxyWifiOnly = (enable == 0) ? false : true;
		} catch (Settings.SettingNotFoundException e) {}
		return proxyWifiOnly;
	}

	/**
	 * Decoded layout: byte 0 is the auth type, bytes 1-4 a big-endian int, byte 5 a checksum, and
	 * bytes 6 onward the password. Malformed Base64, fewer than 7 bytes, or a checksum mismatch
	 * all give null.
	 */
	public static TclHotSpot parseHotSpot(Context context, String hotspotString, String bssid, String ssid) {
		try {
			byte[] data = Base64.decode(hotspotString, Base64.DEFAULT);
			if (data.length < 7) {
				return null;
			}
			byte checksum = computeChecksum(data, 0, 4);
			byte authType = data[0];
			if (checksum != data[5]) {
				return null;
			}

			int temp = 0;
			// Bytes 00 00 01 02 assemble to 258.
			temp = (temp | (0xff & data[1])) << 8;
			temp = (temp | (0xff & data[2])) << 8;
			temp = (temp | (0xff & data[3])) << 8;
			temp = (temp | (0xff & data[4]));
			
			// Decoded with the platform default charset; the length check guarantees at least one
			// byte.
			String password = new String(data, 6, data.length - 6);
			TclHotSpot hotSpot = new TclHotSpot(hotspotString, bssid, password, (byte) authType, -1 , ssid);
			return hotSpot;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * data[3] enters twice and cancels, so the result is data[0]^data[1]^data[2]. For example, 01
	 * 02 04 gives 07.
	 */
	private static byte computeChecksum(byte[] data, int offset, int prefix) {
		byte chk = data[offset + prefix - 1];
		for (int i = 0; i < 4; ++i) {
			chk = (byte) ((data[i] ^ chk) & 0xFF);
		}
		return chk;
	}

	public static boolean isWifiOn(Context context) {
		WifiManager w = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// ENABLING counts as on.
		return (w.getWifiState() == WifiManager.WIFI_STATE_ENABLED) ||
				(w.getWifiState() == WifiManager.WIFI_STATE_ENABLING);
	}

	public static boolean enableWifi(Context context) {
		WifiManager w = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int apState = ApTransporter.getApState(w);
		if (apState == ApTransporter.STATE_ENABLED || apState == ApTransporter.STATE_ENABLING) {
			WifiConfiguration config = ApTransporter.getApConfiguration(w);
			if (config != null) {
				ApTransporter.setApEnabled(config, w, false);
			}
		}
		if (!w.isWifiEnabled()) {
			w.setWifiEnabled(true);
		}
		// setWifiEnabled is asynchronous, so this can still be false right after the request.
		return w.isWifiEnabled();
	}
}
