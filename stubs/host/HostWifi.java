// Stand-in for the phone's Wi-Fi device, which the host (Robolectric) doesn't have: the hidden
// hotspot calls the app makes by reflection (getWifiApState, getWifiApConfiguration,
// setWifiApEnabled) and joining a hotspot. It keeps the hotspot's state and configuration, sends
// the state broadcasts a device would, lists the open hotspot (and any other network put in range)
// in scan results, and joins it when the app enables its saved network: the connection then
// reports the hotspot's SSID and, as DHCP gateway, the peer host that R.string.peer_host names.
// Both phones of a test share this one device, as they share one application.
package host;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.zalvilor.android.hishare.R;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import static org.robolectric.Shadows.shadowOf;

public class HostWifi extends WifiManager {

    public static final int AP_DISABLING = 10;
    public static final int AP_DISABLED = 11;
    public static final int AP_ENABLING = 12;
    public static final int AP_ENABLED = 13;
    public static final String AP_BSSID = "02:00:00:00:01:00";

    /** Every phone's device, and the networks in range of all of them. */
    private static final List<HostWifi> devices = new ArrayList<HostWifi>();
    private static final List<ScanResult> inRange = new ArrayList<ScanResult>();

    private static final ExecutorService radio = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "wifi-radio");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context context;
    private volatile int apState = AP_DISABLED;
    private volatile WifiConfiguration apConfig;

    /**
     * Makes this the "wifi" service of the application's context, which the app's code uses.
     */
    public static HostWifi install(Context app) {
        synchronized (HostWifi.class) {
            devices.clear();
            inRange.clear();
        }
        WifiManager device = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        HostWifi wifi = new HostWifi(app, ReflectionHelpers.<IWifiManager>getField(device, "mService"));
        ShadowContextImpl base = Shadow.extract(((ContextWrapper) app).getBaseContext());
        base.setSystemService(Context.WIFI_SERVICE, wifi);
        return wifi;
    }

    /**
     * Another phone running the app: the application's context with a Wi-Fi device of its own.
     */
    public static Context otherPhone(final Context app) {
        final HostWifi[] own = new HostWifi[1];
        Context phone = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                return Context.WIFI_SERVICE.equals(name) ? own[0] : super.getSystemService(name);
            }
        };
        own[0] = new HostWifi(phone, ReflectionHelpers.<IWifiManager>getField(app.getSystemService(Context.WIFI_SERVICE), "mService"));
        return phone;
    }

    private HostWifi(Context context, IWifiManager service) {
        super(context, service, Looper.getMainLooper());
        this.context = context;
        setWifiEnabled(true);
        synchronized (HostWifi.class) {
            devices.add(this);
        }
        publishScanResults();
    }

    public int getWifiApState() {
        return apState;
    }

    public WifiConfiguration getWifiApConfiguration() {
        return apConfig;
    }

    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        if (enabled) {
            if (config != null) {
                apConfig = config;
            }
            changeApState(AP_ENABLING);
            changeApState(AP_ENABLED);
        } else if (apState == AP_ENABLED || apState == AP_ENABLING) {
            changeApState(AP_DISABLING);
            changeApState(AP_DISABLED);
            for (HostWifi other : others()) {
                if (apConfig != null && ("\"" + apConfig.SSID + "\"").equals(other.getConnectionInfo().getSSID())) {
                    other.leave();
                }
            }
        }
        publishScanResults();
        // Always reports success and always reaches AP_ENABLED, whereas a real device's hotspot
        // can fail to start.
        return true;
    }

    private void changeApState(int state) {
        final Intent intent = new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED")
                .putExtra("wifi_state", state).putExtra("previous_wifi_state", apState);
        apState = state;
        broadcastLater(intent);
    }

    /**
     * A network other than the app's hotspot, seen by every scan from now on.
     */
    public static synchronized void putInRange(String ssid, String bssid) {
        inRange.add(scanResult(ssid, bssid));
        publishScanResults();
    }

    private List<HostWifi> others() {
        synchronized (HostWifi.class) {
            List<HostWifi> others = new ArrayList<HostWifi>(devices);
            others.remove(this);
            return others;
        }
    }

    /** What each device's scans find: the networks in range and the other devices' hotspots. */
    private static synchronized void publishScanResults() {
        for (HostWifi device : devices) {
            List<ScanResult> results = new ArrayList<ScanResult>(inRange);
            for (HostWifi other : device.others()) {
                if (other.apState == AP_ENABLED && other.apConfig != null) {
                    results.add(scanResult(other.apConfig.SSID, AP_BSSID));
                }
            }
            shadowOf(device).setScanResults(results);
        }
    }

    private static ScanResult scanResult(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        // Every network scanned here is open and has the same strong signal, while a real scan
        // reports each network's security and its measured level.
        result.capabilities = "[ESS]";
        result.level = -40;
        return result;
    }

    @Override
    public boolean startScan() {
        boolean started = super.startScan();
        // The broadcast follows every call, and the results are the ones already published,
        // whereas a real scan gathers them anew and can be throttled.
        broadcastLater(new Intent(SCAN_RESULTS_AVAILABLE_ACTION));
        return started;
    }

    /**
     * Enabling a saved network joins it when it is in range: another phone's open hotspot or a
     * network put in range.
     */
    @Override
    public boolean enableNetwork(int networkId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(networkId, attemptConnect);
        for (WifiConfiguration saved : getConfiguredNetworks()) {
            if (enabled && saved.networkId == networkId) {
                for (ScanResult network : getScanResults()) {
                    if (saved.SSID.equals("\"" + network.SSID + "\"")) {
                        // Joins at once, with no association, authentication or password check,
                        // unlike a real device.
                        join(network.SSID, network.BSSID, networkId);
                        return true;
                    }
                }
            }
        }
        // Not in range: the device stays where it was and says so.
        broadcastLater(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return enabled;
    }

    private void join(String ssid, String bssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setMacAddress("02:00:00:00:02:00");
        shadowOf(this).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // The gateway is always the peer_host address, whichever hotspot was joined, rather than
        // the address that hotspot hands out.
        dhcp.gateway = toInt(context.getString(R.string.peer_host));
        shadowOf(this).setDhcpInfo(dhcp);
        setWifiNetwork(NetworkInfo.State.CONNECTED);
    }

    private void leave() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:00:00:00:02:00");
        shadowOf(this).setConnectionInfo(info);
        setWifiNetwork(NetworkInfo.State.DISCONNECTED);
    }

    private void setWifiNetwork(NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        if (state == NetworkInfo.State.CONNECTED) {
            shadowOf(connectivity).setActiveNetworkInfo(wifi);
        }
        broadcastLater(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** An IPv4 address as DhcpInfo keeps it: the first octet in the lowest byte. */
    private static int toInt(String address) {
        String[] octets = address.split("\\.");
        int value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | Integer.parseInt(octets[i]);
        }
        return value;
    }

    /**
     * State changes reach the app a moment later, as from a device, in the order they happen: the
     * radio waits a tenth of a second of real time, then posts the broadcast to the main thread.
     */
    private void broadcastLater(final Intent intent) {
        radio.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        context.sendBroadcast(intent);
                    }
                });
            }
        });
    }
}
