/*
 * Records the device's hotspot, Wi-Fi and mobile data state and later puts it back. init builds
 * one RestorerGroup on a new thread; its constructor takes the snapshot through three restorers,
 * and the result is stored in the shared static instance. restore replays the snapshot on the
 * caller's thread without waiting for the radios. restoreAndRelease replays it on a single-thread
 * executor, waits for the hotspot and Wi-Fi connection to settle, and then drops the snapshot. The
 * restorers also publish what they saw through public static fields and a saved preference under
 * PRE_NET_INFO_KEY.
 */
package com.zalvilor.android.airshare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.MobileDataUtils;
import com.zalvilor.android.airshare.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class WifiRestorer {

	public static final String PRE_NET_INFO_KEY = "pre_net_info";
	/**
	 * One worker, so queued restoreAndRelease calls run one after another and never overlap.
	 */
	public static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(1);
	private static AnalyticsLogger logger = null;
	/**
	 * This field and the two below are written by the restorer constructors when a snapshot is
	 * taken, so they reflect the latest snapshot, with -1 meaning no saved network.
	 */
	public static boolean mobileDataEnabled = false;
	public static int preWifiNetworkId = -1;
	public static boolean preWifiEnabled = false;
	/**
	 * The logger must exist before any restorer is built, because the Wi-Fi and hotspot restorers
	 * log through it in their constructors; it is assigned here before the thread starts.
	 */
	public static void init(final Context context) {
		if (logger == null){
			logger = new AnalyticsLogger(context);
		}
		new Thread() {
			@Override
			public synchronized void run() {
				// Until this thread finishes, instance stays null and both restore and
				// restoreAndRelease do nothing.
				instance = RestorerGroup.getInstance(context);
			}
		}.start();
	}
	/**
	 * Volatile so the value written by the init thread and cleared on the executor thread is seen
	 * by callers of restore.
	 */
	private  static volatile WifiRestorer instance = null;
	public static void restoreAndRelease() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The snapshot is used once: after a blocking restore it is cleared, so further
				// calls do nothing until init runs again.
				if (instance != null) {
					instance.restoreBlocking();
					instance = null;
				}
			}
		});
	}

	public static void restore() {
		// Runs on the caller's thread and keeps the snapshot for later calls.
		if (instance != null) {
			instance.restoreAsync();
		}
	}

	public abstract void restoreBlocking();
	public abstract void restoreAsync();
	/**
	 * Both restore paths make the same toggle call with the setting recorded at snapshot time.
	 */
	private static class MobileDataRestorer extends WifiRestorer {

		Context context;
		boolean enabled = true;
		public MobileDataRestorer(Context context, boolean  enabled) {
			this.context = context;
			this.enabled = enabled;
			mobileDataEnabled = enabled;
		}

		@Override
		public void restoreBlocking() {
			MobileDataUtils.toggleMobileData(context, enabled);
		}
		@Override
		public void restoreAsync() {
			MobileDataUtils.toggleMobileData(context, enabled);
		}

	}
	/**
	 * The constructor records whether Wi-Fi was on and, if so, the id of the network the device
	 * was on.
	 */
	private  static class WifiStateRestorer extends WifiRestorer {

		final Context context;
		final boolean wasWifiEnabled;
		final int networkId;



		public WifiStateRestorer(WifiManager wm,  Context context) {
			this.context = context;

			wasWifiEnabled = wm.isWifiEnabled();
			preWifiEnabled = wasWifiEnabled;
			if (wasWifiEnabled) {
				WifiInfo wifiInfo = wm.getConnectionInfo();
				if (wifiInfo != null) {
					// getNetworkId returns -1 when the device is not associated, and restore then
					// treats it like having no saved network. The id is saved as a string.
					networkId = wifiInfo.getNetworkId();
					preWifiNetworkId = networkId;
					PrefsUtils.putValue(PRE_NET_INFO_KEY, ""+preWifiNetworkId);
				}
				else {
					networkId = -1;
					preWifiNetworkId = -1;
					logger.logErrorDetail(getClass().getName(), "WifiState", "null wifiInfo", "");
				}
			}
			else {
				networkId = -1;
				preWifiNetworkId = -1;
			}
		}

		@Override
		public synchronized void  restoreBlocking() {
			WifiManager wm = (WifiManager) (context
					.getSystemService(Context.WIFI_SERVICE));
			WifiInfo wifiInfo = wm.getConnectionInfo();
			int currentNetworkId = -1;
			if (wasWifiEnabled) {
				wm.setWifiEnabled(true);
				if (networkId != -1) {
					currentNetworkId = wifiInfo ==null ? -1 : wifiInfo.getNetworkId();
					if (currentNetworkId != networkId) {
						WifiEnableWaiter waiter = new WifiEnableWaiter(wm, networkId, context);
						IntentFilter filter = new IntentFilter();
						filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
						filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
						// Registered before enableNetwork so the broadcasts that follow the
						// request reach the waiter.
						context.registerReceiver(waiter, filter);
						wm.enableNetwork(networkId, true);
						// Each wait is capped at 10 seconds and connected is checked again
						// afterwards. A notify sent before wait starts therefore costs at most 10
						// seconds. The loop ends when the waiter sets connected, after 60 seconds,
						// or on an interrupt.
						long deadline = System.currentTimeMillis() + 60000;
						while (!waiter.connected && System.currentTimeMillis() < deadline
								&& !Thread.currentThread().isInterrupted()) {
							synchronized (waiter) {
								try {
									waiter.wait(10000);
								}
								catch (final InterruptedException e) {
									Thread.currentThread().interrupt();
								}
							}
						}
						// Unregistered however the loop ended: connection, retries used up,
						// timeout or interrupt.
						context.unregisterReceiver(waiter);
					}
				} else {
					// Wi-Fi was on with no network, so any current association is dropped.
					wm.disconnect();
				}
			} else {
				wm.setWifiEnabled(false);
			}
		}

		@Override
		public void restoreAsync() {
			WifiManager wm = (WifiManager) (context
					.getSystemService(Context.WIFI_SERVICE));
			WifiInfo wifiInfo = wm.getConnectionInfo();
			int currentNetworkId = -1;
			if (wasWifiEnabled) {
				wm.setWifiEnabled(true);
				if (networkId != -1) {
					currentNetworkId = wifiInfo ==null ? -1 : wifiInfo.getNetworkId();
					if (currentNetworkId != networkId) {
						wm.enableNetwork(networkId, true);
					}
				} else {
					wm.disconnect();
				}
			} else {
				wm.setWifiEnabled(false);
			}
		}
	}

	/**
	 * Drives the reconnection by re-requesting the saved network as connectivity and Wi-Fi state
	 * broadcasts arrive, and wakes restoreBlocking by setting connected and notifying itself.
	 * onReceive is synchronized so notify holds the monitor that restoreBlocking waits on.
	 */
	private static class WifiEnableWaiter extends BroadcastReceiver {

		protected WifiManager wifiManager;
		protected int networkId;
		protected Context context;
		/**
		 * Read by restoreBlocking outside the lock; true means connected to the saved network or
		 * out of retries.
		 */
		public boolean connected = false;


		public WifiEnableWaiter(WifiManager wifiManager, int networkId, Context context) {
			this.wifiManager = wifiManager;
			this.networkId = networkId;
			this.context = context;
			this.connected = false;
		}

		/**
		 * Allows five re-requests: the calls that see 5, 4, 3, 2 and 1 each re-enable and
		 * reassociate, and the sixth call, seeing 0, gives up by setting connected.
		 */
		private int retryCount = 5;

		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				wifiManager.setWifiEnabled(true);
				ConnectivityManager manager = (ConnectivityManager) (this.context
						.getSystemService(Context.CONNECTIVITY_SERVICE));
				NetworkInfo netInfo = manager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				State netState = netInfo.getState();

				if (netState == State.CONNECTED) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// Connected to some other network: that network is disabled so it is not
					// picked again, and the saved one is requested.
					if (wifiInfo.getNetworkId() == networkId) {
						connected = true;
						notify();
					} else {
						wifiManager
								.disableNetwork(wifiInfo.getNetworkId());
						retryEnable();
					}
				} else if (netState == State.CONNECTING) {

				} else if (netState == State.SUSPENDED) {
					retryEnable();
				} else if (netState == State.DISCONNECTED) {
					retryEnable();
				} else if (netState == State.DISCONNECTING) {
				} else {
					wifiManager.setWifiEnabled(true);
					retryEnable();
				}

			}
			else {
				// A missing extra counts as disabled, which only turns Wi-Fi back on.
				final int state = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_DISABLED);
				switch (state) {
				case WifiManager.WIFI_STATE_ENABLING:
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					// Once Wi-Fi is up, the saved network is requested again.
					retryEnable();
					break;

				case WifiManager.WIFI_STATE_DISABLING:
					break;

				case WifiManager.WIFI_STATE_DISABLED:
					wifiManager.setWifiEnabled(true);
					break;
				default:
					wifiManager.setWifiEnabled(true);
					retryEnable();
				}
			}




		}

		protected void retryEnable() {
			if (retryCount-- > 0) {
				wifiManager.enableNetwork(networkId, true);
				wifiManager.reassociate();
			}
			else {
				connected = true;
				notify();
			}
		}
	}


	/**
	 * Records whether the access point was on or starting, and its configuration; a missing
	 * configuration is treated as the hotspot having been off.
	 */
	private static class HotSpotRestorer extends WifiRestorer {

		WifiConfiguration hotSpotConfig = null;
		boolean hotSpotWasEnabled = false;
		/**
		 * Set by a tether receiver when the access point reaches a final state or fails; volatile
		 * because waitForTether reads it outside the lock. It is never reset, so once true any
		 * later wait ends at once.
		 */
		volatile boolean tetherDone = false;
		private Context context;

		public HotSpotRestorer(WifiManager wm, Context context) {
			this.context = context;
			this.hotSpotWasEnabled  = isApEnabled(wm);
			this.hotSpotConfig  = ApTransporter.getApConfiguration(wm);
			if (hotSpotWasEnabled && hotSpotConfig != null) {
				// Shares the key with WifiStateRestorer, which RestorerGroup builds after this
				// one, so that restorer's network id replaces this SSID when both are written.
				PrefsUtils.putValue(PRE_NET_INFO_KEY, hotSpotConfig.SSID);
			}
			if (hotSpotConfig == null){
				hotSpotWasEnabled = false;
				logger.logErrorDetail(getClass().getName(), "HotSpotState", "null wifiConfiguration", "");
			}
		}

		@Override
		public synchronized void restoreBlocking(){
			WifiManager wm = (WifiManager) (context
					.getSystemService(Context.WIFI_SERVICE));
			boolean apEnabled = isApEnabled(wm);
			boolean wifiEnabled = wm.isWifiEnabled();
			if (hotSpotConfig != null) {
				if (hotSpotWasEnabled == apEnabled){
					WifiConfiguration config = ApTransporter.getApConfiguration(wm);
					if (config != null &&  config.SSID.equals(this.hotSpotConfig.SSID))
						return; // nothing to do
				}

				wm.setWifiEnabled(false);
				// When the current Wi-Fi setting differs from the saved hotspot state, a receiver
				// is registered and the saved state requested; this receiver is not waited on.
				if (wifiEnabled != hotSpotWasEnabled){
					registerTetherReceiver(wm);
					ApTransporter.setApEnabled(hotSpotConfig, wm, hotSpotWasEnabled);
				}
				// Saved state off: the access point is set off, on and off again in a row without
				// waiting for any broadcast.
				if (!hotSpotWasEnabled){
					ApTransporter.setApEnabled(hotSpotConfig, wm, hotSpotWasEnabled);

					ApTransporter.setApEnabled(hotSpotConfig, wm, !hotSpotWasEnabled);
					ApTransporter.setApEnabled(hotSpotConfig, wm, hotSpotWasEnabled);
				}
				else {
					// The receiver is returned so waitForTether waits on the same object whose
					// onReceive calls notify.
					Object receiver = registerTetherReceiver(wm);
					ApTransporter.setApEnabled(hotSpotConfig, wm, hotSpotWasEnabled);
					waitForTether(receiver);
					wm.setWifiEnabled(wifiEnabled);
				}
			}
			else if (apEnabled){ // hotspot is on but its configuration is missing
				// With no saved configuration but an active access point, it is switched off and
				// Wi-Fi reset after the receiver reports a final state.
				Object receiver = registerTetherReceiver(wm);
				ApTransporter.setApEnabled(null,wm, false);
				waitForTether(receiver);
				wm.setWifiEnabled(wifiEnabled);
			}
		}
		@Override
		public  void restoreAsync(){
			WifiManager wm = (WifiManager) (context
					.getSystemService(Context.WIFI_SERVICE));
			boolean apEnabled = isApEnabled(wm);
			boolean wifiEnabled = wm.isWifiEnabled();
			if (hotSpotConfig != null) {
				if (hotSpotWasEnabled == apEnabled){
					WifiConfiguration config = ApTransporter.getApConfiguration(wm);
					if (config != null && config.SSID.equals(this.hotSpotConfig.SSID))
						return; // nothing to do
				}


				wm.setWifiEnabled(false);
				if (wifiEnabled != hotSpotWasEnabled){
					registerTetherReceiver(wm);
					ApTransporter.setApEnabled(hotSpotConfig, wm, hotSpotWasEnabled);
				}
				if (!hotSpotWasEnabled){
					ApTransporter.setApEnabled(hotSpotConfig, wm, hotSpotWasEnabled);

					ApTransporter.setApEnabled(hotSpotConfig, wm, !hotSpotWasEnabled);
					ApTransporter.setApEnabled(hotSpotConfig, wm, hotSpotWasEnabled);
				}
				else {
					registerTetherReceiver(wm);
					ApTransporter.setApEnabled(hotSpotConfig, wm, hotSpotWasEnabled);
					wm.setWifiEnabled(wifiEnabled);
				}
			}
			else if (apEnabled){ // hotspot is on but its configuration is missing
				registerTetherReceiver(wm);
				ApTransporter.setApEnabled(null,wm, false);
				wm.setWifiEnabled(wifiEnabled);
			}
		}
		/**
		 * Loops until a receiver sets tetherDone, for 60 seconds at most or until an interrupt, so
		 * a missed final broadcast does not hold the executor. The receiver object is the monitor
		 * because its synchronized onReceive does the notify.
		 */
		private void waitForTether(Object receiver) {
			long deadline = System.currentTimeMillis() + 60000;
			while (!tetherDone && System.currentTimeMillis() < deadline
					&& !Thread.currentThread().isInterrupted()) {
				synchronized (receiver) {
					try {
						receiver.wait(60000);
					}
					catch (final InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}


		}
		private boolean isApEnabled(WifiManager wm) {
			int apState = ApTransporter.getApState(wm);
			// 13 = AP enabled, 12 = AP enabling
			return ApTransporter.STATE_ENABLED == apState || ApTransporter.STATE_ENABLING == apState;
		}


		/**
		 * When the access point lands in the opposite of the saved state, the receiver requests
		 * the saved state once more; on a second such result, on the expected state or on failure
		 * it unregisters itself, sets tetherDone and notifies. It logs only after a retry or a
		 * failure, and ignores tether state broadcasts.
		 */
		private Object registerTetherReceiver(final WifiManager wm) {

			BroadcastReceiver receiver = new BroadcastReceiver() {

				boolean firstAttempt = true;
				@Override
				public synchronized void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
						// A missing state extra counts as failure.
						int state = intent.getIntExtra("wifi_state", ApTransporter.STATE_FAILED);
						switch (state) {
						case ApTransporter.STATE_ENABLING:
							// Just ignore the spurious notification.
							break;
						case ApTransporter.STATE_ENABLED:
							// firstAttempt belongs to this receiver, so each registered receiver
							// retries at most once.
							if (!hotSpotWasEnabled && firstAttempt){ // try again
								ApTransporter.setApEnabled(hotSpotConfig, wm, hotSpotWasEnabled);
								firstAttempt = false;
							}
							else {
								HotSpotRestorer.this.context.unregisterReceiver(this);
								tetherDone = true;
								String infoDetail = "" +state;
								if (!firstAttempt)
									logger.logErrorDetail(getClass().getName() ,"onReceive", "Retry failed", infoDetail);

								notify();
							}
							break;
						case ApTransporter.STATE_DISABLING:
							// Just ignore the spurious notification.
							break;
						case ApTransporter.STATE_DISABLED:

							if (hotSpotWasEnabled && firstAttempt){ // try again
								ApTransporter.setApEnabled(hotSpotConfig, wm, hotSpotWasEnabled);
								firstAttempt = false;
							}
							else {
								HotSpotRestorer.this.context.unregisterReceiver(this);
								tetherDone = true;
								String infoDetail = ""+state;
								if (!firstAttempt)
									logger.logErrorDetail(getClass().getName() ,"onReceive", "Retry failed", infoDetail);

								notify();
							}

							break;
						case ApTransporter.STATE_FAILED:
							HotSpotRestorer.this.context.unregisterReceiver(this);
							tetherDone = true;
							String infoDetail = ""+state;
							logger.logErrorDetail(getClass().getName() ,"onReceive", "Retry failed", infoDetail);
							notify();
							break;
						}

					} else if (action.equals("android.net.conn.TETHER_STATE_CHANGED")) {
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
			filter.addAction("android.net.conn.TETHER_STATE_CHANGED");
			context.registerReceiver(receiver, filter);
			return receiver;
		}
	}

	/**
	 * Holds the hotspot, Wi-Fi and mobile data restorers in that order, which is also the order
	 * restore runs them; constructing it takes the whole snapshot.
	 */
	private static class RestorerGroup extends WifiRestorer {

		private static RestorerGroup instance;
		List<WifiRestorer> restorers = new ArrayList<WifiRestorer>();
		private  RestorerGroup(Context context){
			WifiManager wm = (WifiManager) (context
					.getSystemService(Context.WIFI_SERVICE));

			HotSpotRestorer hotSpotRestorer = new HotSpotRestorer(wm, context);
			restorers.add(hotSpotRestorer);

			restorers.add(new WifiStateRestorer(wm, context));

			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Mobile data is recorded as enabled when the mobile network is connected or its
			// setting is on, even while Wi-Fi is the active network. A device with no mobile
			// radio has no mobile network info.
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null
					&& activeNetwork.isConnected();
			if (isConnected) {
				NetworkInfo netInfo = cm
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				State netState = netInfo == null ? State.UNKNOWN : netInfo.getState();
				restorers.add(new MobileDataRestorer(context, netState == State.CONNECTED
						|| MobileDataUtils.isMobileDataEnabled(context)));
			}
			else
				restorers.add(new MobileDataRestorer(context, MobileDataUtils.isMobileDataEnabled(context)));

		}



		/**
		 * Checks, locks and checks again so concurrent first callers share one group, built from
		 * the application context.
		 */
		public static RestorerGroup getInstance(Context context) {
			if (instance == null){
				synchronized (RestorerGroup.class) {
					if (instance == null){
						instance = new RestorerGroup(context.getApplicationContext());
					}
				}
			}
			return instance;
		}
		@Override
		public void restoreBlocking() {
			// Cleared first so the next getInstance builds a new snapshot rather than reusing this
			// one.
			instance = null;
			for (WifiRestorer restorer : restorers) {
				restorer.restoreBlocking();
			}

		}
		@Override
		public void restoreAsync() {
			// Keeps the group, so restore can be run again with the same snapshot.
			for (WifiRestorer restorer : restorers) {
				restorer.restoreAsync();
			}
		}
	}

}
