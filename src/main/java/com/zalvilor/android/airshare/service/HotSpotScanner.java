/*
 * Discovers nearby hotspots from Wi-Fi scan results and hands them to one registered listener.
 * startScan asks for a single scan, while startScanLoop runs a background loop that requests a
 * scan every five seconds until stopScan clears the scanning flag. A broadcast receiver,
 * registered by whichever start call runs first, queues ScanResultTask on a single-thread executor
 * whenever results or network configuration change. That task parses each result into a
 * TclHotSpot, drops duplicates and passes the list to the listener, all on the executor thread.
 * One shared instance is created eagerly and holds the listener, the flag and the receiver.
 */
package com.zalvilor.android.airshare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.bean.TclHotSpot;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotSpotScanner {

	/**
	 * Built when the class loads; the constructor calls SmartShare.getInstance(), so that must
	 * already return a usable context the first time this class is touched.
	 */
	private static HotSpotScanner instance = new HotSpotScanner();

	private List<TclHotSpot> hotSpots;
	private ScanReceiver scanReceiver;
	private HotSpotListener listener;
	/**
	 * Single thread, so the Wi-Fi enable step, the firstScan check and every ScanResultTask run
	 * one at a time in the order they were queued.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	/**
	 * Kept apart from executor because ScanLoopTask occupies its thread for as long as scanning
	 * stays true.
	 */
	private ExecutorService scanExecutor = Executors.newFixedThreadPool(1);
	private WifiManager wifiManager;
	private Date scanStartTime = null;
	private boolean firstScan = true;
	/**
	 * Starts true, so results reach the listener after a plain startScan; once stopScan clears it,
	 * only startScanLoop sets it back, and until then ScanResultTask drops every broadcast.
	 */
	private AtomicBoolean scanning = new AtomicBoolean(true);
	private ScanResultTask scanResultTask = new ScanResultTask();
	private ScanLoopTask scanLoopTask = new ScanLoopTask();
	private AnalyticsLogger statsReporter;



	public  interface HotSpotListener {

		void onHotSpotsFound(ArrayList<TclHotSpot> hotSpots);
	}

	private HotSpotScanner() {
		super();
		statsReporter = new AnalyticsLogger(SmartShare.getInstance());
		wifiManager = (WifiManager) (SmartShare.getInstance()
				.getSystemService(Context.WIFI_SERVICE));
	}

	public void setListener(HotSpotListener listener) {
		this.listener = listener;
	}
	public void startScan(){

		// Registers the receiver only once; stopScan unregisters it and nulls the field, so the
		// next start call registers a fresh one.
		if (scanReceiver == null) {
			scanReceiver = new ScanReceiver();
			IntentFilter filter = new IntentFilter(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
			filter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
			filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			SmartShare.getInstance().registerReceiver(scanReceiver, filter);

		}
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				// Tries to turn Wi-Fi on first; if it is still off when checked, this call
				// requests no scan.
				NetworkUtils.enableWifi(SmartShare.getInstance());
				if (wifiManager.isWifiEnabled()) {
					// firstScan is only read and written on the executor thread, so the start time
					// is set and reported once for the life of the instance.
					if (firstScan){
						scanStartTime = new Date();
						reportScanDuration();
						firstScan = false;
					}
					wifiManager.startScan();
				}
			}
		});
	}

	public void startScanLoop(){
		
		if (scanReceiver == null) {
			scanReceiver = new ScanReceiver();
			IntentFilter filter = new IntentFilter(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
			filter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
			filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			SmartShare.getInstance().registerReceiver(scanReceiver, filter);

		}
		// Set before queueing the loop so ScanLoopTask sees true on its first check. A second call
		// while a loop runs queues another loop task that starts only after the first one ends.
		scanning.set(true);
		scanExecutor.execute(scanLoopTask);
	}
	
	public void stopScan() {
		// The loop and queued ScanResultTasks see false on their next check; a task already past
		// its check still reports its list.
		scanning.set(false);
		if (scanReceiver != null){
			SmartShare.getInstance().unregisterReceiver(scanReceiver);
			scanReceiver = null;
		}
	}
	
	public List<TclHotSpot> getHotSpots() {
		return hotSpots;
	}

	public void setHotSpots(List<TclHotSpot> hotSpots) {
		this.hotSpots = hotSpots;
	}
	/**
	 * Only the first list is kept and announced; later calls are ignored while hotSpots is
	 * non-null, for example until setHotSpots(null) is called.
	 */
	public void updateHotSpots(ArrayList<TclHotSpot> hotSpots) {
		if (this.hotSpots == null) {
			this.hotSpots = hotSpots;
			if (listener != null)
				listener.onHotSpotsFound(hotSpots);
		}
	}

	public static HotSpotScanner getInstance() {
		return instance;
	}

	public void reset() {

	}

	class ScanReceiver extends BroadcastReceiver {

		public ScanReceiver() {

		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Wi-Fi state changes are received but cause no work; the three listed actions queue a
			// parse of the current results.
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)
					|| "android.net.wifi.CONFIGURED_NETWORKS_CHANGE"
							.equals(action)
					|| "android.net.wifi.LINK_CONFIGURATION_CHANGED"
							.equals(action)) {
				executor.execute(scanResultTask);
			}
		}
	}

	class ScanResultTask implements Runnable {

		@Override
		public void run() {
			if (scanning.get()){
				List<ScanResult> scanResults = getScanResults(wifiManager);
				// A null or empty list, which includes the permission-denied case, leaves the
				// listener uncalled.
				if (scanResults != null && scanResults.size() > 0) {
					ArrayList<TclHotSpot> hotspots = new ArrayList<TclHotSpot>();
					for (ScanResult result : scanResults) {
						TclHotSpot hotSpot = WifiConnector.parseHotSpot(result.SSID, result.BSSID,
								result.capabilities, result.level);
						if (hotSpot == null) {
							// Not able to parse result
						} else {
							// Parsed successfully
							if (!hotspots.contains(hotSpot)) {
								hotspots.add(hotSpot);
							} else {
								// For a result equal to one already listed, the entry with the
								// same user name is removed and the new one appended. With [A, B]
								// and a newer A', the list ends as [B, A'], so the latest result
								// for that user is kept.
								for (int i = 0; i < hotspots.size(); i++) {
									if (hotspots.get(i).getUserName()
											.equals(hotSpot.getUserName())) {
										hotspots.remove(i);
										hotspots.add(hotSpot);
									}
								}
							}
						}
					}
					if (listener != null)
						listener.onHotSpotsFound(hotspots);
				}
			}
		}
	}

	/**
	 * Reports the time elapsed since the scan start time to analytics.
	 */
	public void reportScanDuration() {
		// Does nothing until startScan's first run has set scanStartTime. The elapsed time is sent
		// twice: whole seconds to AnalyticsLogger and fractional seconds to Firebase, so 2500 ms
		// gives "2" and 2.5.
		if (scanStartTime != null) {
			Date date = new Date();
			long duration = date.getTime() - scanStartTime.getTime();
			HashMap<String, String> params = new HashMap<>();
			params.put("user_id", statsReporter.getAndroidId());
			params.put("DC_TIME_SCAN_DURATION",
					String.valueOf((int) duration / 1000));
			statsReporter.logEventWithParams("DC_TIME_SCAN", params);

			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics
					.getInstance(SmartShare.getInstance());
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
					"DC_TIME_CONNECT");
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
					statsReporter.getAndroidId());
			bundle.putDouble(FirebaseAnalytics.Param.QUANTITY,
					1.0 * duration / 1000);
			firebaseAnalytics.logEvent(
					"present_offer", bundle);

		}
	}


	class ScanLoopTask implements Runnable {

		@Override
		public void run() {
			NetworkUtils.enableWifi(SmartShare.getInstance());
			// Requests a scan every five seconds while scanning is true; results come back through
			// ScanReceiver, not from this loop.
			while (scanning.get()){
				if (wifiManager.isWifiEnabled()) {
					wifiManager.startScan();
					try {
						Thread.sleep(5 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns an empty list when the scan-results permission is refused; otherwise it passes
	 * through whatever WifiManager returns, which callers still check for null.
	 */
	public static List<ScanResult> getScanResults(WifiManager wm){
		List<ScanResult> scanResults = null;
		try {
			scanResults = wm.getScanResults();
		} catch (SecurityException e) {
			scanResults = new ArrayList<ScanResult>();
		}
		return scanResults;
	}
	
}
