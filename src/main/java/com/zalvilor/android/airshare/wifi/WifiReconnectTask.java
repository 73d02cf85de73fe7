/*
 * Restores the Wi-Fi state saved in WifiRestorer: the hotspot is turned off, then either the saved
 * network is reconnected or Wi-Fi is set back to its saved on/off state, and mobile data is
 * switched back on if the saved flag says so. Reconnection is driven by a broadcast receiver that
 * reacts to connectivity and Wi-Fi state changes, while run blocks on the receiver's monitor until
 * the receiver sets done. Because run blocks for seconds and the receiver's callbacks arrive on
 * the main thread, this task has to run on a worker thread.
 */
package com.zalvilor.android.airshare.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zalvilor.android.airshare.service.ApTransporter;
import com.zalvilor.android.airshare.service.WifiRestorer;
import com.zalvilor.android.airshare.utils.MobileDataUtils;

public class WifiReconnectTask implements Runnable {
    private Context context;

    public WifiReconnectTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED ||
                wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {


            // 13 / 12: hotspot enabled / enabling
            int state = ApTransporter.getApState(wifiManager);
            // An active or starting hotspot is switched off first, using its current
            // configuration; if there is no configuration, no disable call is made.
            if (state == ApTransporter.STATE_ENABLED
                    || state == ApTransporter.STATE_ENABLING) {
                WifiConfiguration configuration = ApTransporter.getApConfiguration(wifiManager);
                if (configuration != null) {
                    ApTransporter.setApEnabled(configuration, wifiManager, false);
                }
            }

            // -1 means no saved network, and in that case only the saved Wi-Fi on/off state is
            // restored.
            int networkId = WifiRestorer.preWifiNetworkId;
            if (networkId != -1) {
                wifiManager.setWifiEnabled(true);

                // The receiver is registered before enableNetwork is called, so broadcasts caused
                // by that request reach it.
                final WifiConnectionReceiver receiver = new WifiConnectionReceiver(wifiManager, networkId, context);

                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                context.registerReceiver(receiver, intentFilter);

                wifiManager.enableNetwork(networkId, true);

                // wait until the receiver reports success or runs out of retries
                while (receiver.done == false) {
                    synchronized (receiver) {
                        try {
                            receiver.wait(1000 * 10);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }

                // Unregistered only after done is set, so the receiver keeps reacting for as long
                // as retries continue.
                context.unregisterReceiver(receiver);
            } else {

                wifiManager.setWifiEnabled(WifiRestorer.preWifiEnabled);
            }
            if (WifiRestorer.mobileDataEnabled) {
                MobileDataUtils.toggleMobileData(context, true);
            }

            try {
                // A fixed 3-second pause before run returns.
                Thread.sleep(1000 * 3);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

    }

    /**
     * Drives the reconnect to networkId: each broadcast either completes the reconnect, retries
     * through enableNetwork and reassociate, or waits for a later broadcast. onReceive is
     * synchronized on this object, so the notify calls it reaches can wake the thread waiting in
     * run.
     */
    private static class WifiConnectionReceiver extends BroadcastReceiver {
        protected WifiManager wifiManager;
        protected int networkId;
        protected Context context;
        /**
         * Post-decremented in retryConnection: calls one to five request the network again, and
         * the sixth gives up (5 -> 4 ... 1 -> 0, then 0 fails the test).
         */
        private int remainingRetries = 5;
        public boolean done = false;

        public WifiConnectionReceiver(WifiManager wifiManager, int networkId, Context context) {
            this.wifiManager = wifiManager;
            this.networkId = networkId;
            this.context = context;
            done = false;
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {


            // Only two actions are registered, so the else branch handles Wi-Fi state changes.
            if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Wi-Fi is requested on at every connectivity change, not only once in run.
                wifiManager.setWifiEnabled(true);

                ConnectivityManager conMan = (ConnectivityManager) this.context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo.State state = conMan.getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI).getState();



                // CONNECTING and DISCONNECTING are transitional and do nothing, leaving the
                // decision to the next broadcast. SUSPENDED and DISCONNECTED spend a retry, and
                // any other state also re-enables Wi-Fi first.
                if (state == NetworkInfo.State.CONNECTED) {
                    WifiInfo currentWifi = wifiManager.getConnectionInfo();
                    // If the device is connected to some other network, that network is disabled
                    // and the target is requested again, which uses one retry.
                    if (currentWifi.getNetworkId() == this.networkId) {
                        done = true;
                        notify();
                    } else {
                        wifiManager.disableNetwork(currentWifi.getNetworkId());

                        retryConnection();
                    }
                } else if (state == NetworkInfo.State.CONNECTING) {

                } else if (state == NetworkInfo.State.SUSPENDED) {



                    retryConnection();
                } else if (state == NetworkInfo.State.DISCONNECTED) {

                    retryConnection();
                } else if (state == NetworkInfo.State.DISCONNECTING) {
                } else {
                    wifiManager.setWifiEnabled(true);
                    retryConnection();
                }
            } else {
                // A missing extra counts as disabled, which only re-enables Wi-Fi without spending
                // a retry. ENABLED spends a retry, ENABLING and DISABLING wait, and any other
                // value does both.
                int supplicantState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_DISABLED);
                if (supplicantState == WifiManager.WIFI_STATE_ENABLED) {

                    retryConnection();
                } else if (supplicantState == WifiManager.WIFI_STATE_ENABLING) {

                } else if (supplicantState == WifiManager.WIFI_STATE_DISABLED) {

                    wifiManager.setWifiEnabled(true);
                } else if (supplicantState == WifiManager.WIFI_STATE_DISABLING) {

                } else {

                    wifiManager.setWifiEnabled(true);
                    retryConnection();
                }
            }
        }

        /**
         * Must be called while holding this receiver's monitor, as onReceive does, because notify
         * otherwise throws IllegalMonitorStateException.
         */
        protected void retryConnection() {

            if (remainingRetries-- > 0) {

                wifiManager.enableNetwork(this.networkId, true);


                wifiManager.reassociate();
            } else {

                // Giving up sets done just as success does, so run returns the same way in both
                // cases.
                done = true;
                notify();
            }
        }
    }

}
