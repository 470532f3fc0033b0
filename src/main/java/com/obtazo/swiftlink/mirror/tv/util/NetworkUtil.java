/*
 * Tracks the device's active network connection and its Wi‑Fi hotspot state in one process-wide
 * instance and pushes changes to registered listeners. init must run first: it stores the context,
 * seeds readable SSID placeholders, takes one snapshot through updateNetwork and registers a
 * receiver for connectivity and hotspot broadcasts. Each broadcast recomputes state: updateNetwork
 * derives connection type, SSID and IP through several fallbacks, and the receiver reads the
 * hotspot configuration by reflection. notifyConnectionChanged and notifyApChanged write the
 * results into atomic fields and call listeners only when something differs, and the public
 * getters read those same fields.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.obtazo.swiftlink.mirror.tv.R;

import app.net.IpAddress;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class NetworkUtil {

    /**
     * Published through double-checked locking in getInstance; volatile makes other threads see a
     * fully constructed instance.
     */
    private volatile static NetworkUtil instance;

    private Logger logger = Logger.getLogger("NetworkUtil");
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    /**
     * Copy-on-write sets let listeners be iterated during a callback while other threads add or
     * remove them, and a duplicate registration is stored once.
     */
    private final CopyOnWriteArraySet<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();
    /**
     * Last published connection snapshot; type -1 means no active network.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicReference<String> connectionIp = new AtomicReference<String>(null);
    private AtomicInteger connectionType = new AtomicInteger(-1);
    private AtomicReference<String> connectionSsid = new AtomicReference<String>(null);

    private final CopyOnWriteArraySet<ApListener> apListeners = new CopyOnWriteArraySet<>();
    /**
     * Last published hotspot snapshot, compared against new values in notifyApChanged.
     */
    private AtomicBoolean apEnabled = new AtomicBoolean(false);
    private AtomicReference<String> apSsid = new AtomicReference<String>(null);
    private AtomicReference<String> apIp = new AtomicReference<String>(null);

    public interface ConnectionListener {
        /**
         * Type is a ConnectivityManager type constant or -1, and ip may hold two addresses joined
         * by '|' as built in updateNetwork.
         */
        void onConnectionChanged(boolean connected, int type, String ssid, String ip);
    }

    public interface ApListener {
        void onApChanged(boolean enabled, String ssid, String ip);
    }

    private NetworkUtil() {
    }

    public static NetworkUtil getInstance() {
        if (instance == null) {
            synchronized (NetworkUtil.class) {
                if (instance == null) {
                    instance = new NetworkUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the first IPv4 address that is neither wildcard nor loopback, so the result depends
     * on interface enumeration order; null when none exists or enumeration throws.
     */
    private String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isAnyLocalAddress() && !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("getIpAddress exception:" + e);
        }
        return null;
    }

    /**
     * Finds the current Wi‑Fi network's SSID by matching its networkId against the saved
     * configurations. With no WifiManager, no fine location permission, no match or any exception
     * it returns the placeholder string, and a matched SSID may still carry quotes, which the
     * caller strips.
     */
    private String getSsidByNetworkId(Context context) {

        try {
            String ssid = "<unknown ssid>";
            if (wifiManager != null) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                int networkId = connectionInfo.getNetworkId();
                // Checked before getConfiguredNetworks, so a missing permission returns the
                // placeholder without reaching that call.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return ssid;
                }
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration config : configuredNetworks) {
                    if (config.networkId == networkId) {
                        ssid = config.SSID;
                        break;
                    }
                }
                return ssid;
            }
            return ssid;
        } catch (Exception e) {
            logger.error("getSSIDByNetworkId : " + e.toString());
        }
        return "<unknown ssid>";
    }

    private void notifyApChanged(boolean enabled, String ssid, String ip) {

        // Skips storing and all callbacks when enabled, SSID and IP all match; TextUtils.equals
        // treats two nulls as equal.
        if (apEnabled.get() == enabled && TextUtils.equals(apSsid.get(), ssid) && TextUtils.equals(apIp.get(), ip)) {
            return;
        }
        // Stored before listeners run, so a listener that calls the getters sees the new state.
        apEnabled.set(enabled);
        apSsid.set(ssid);
        apIp.set(ip);
        logger.debug("Wifi AP changed:" + enabled + " ssid:" + ssid + " ip:" + ip);
        for (ApListener listener : apListeners) {
            listener.onApChanged(enabled, ssid, ip);
        }
    }

    private void notifyConnectionChanged(boolean connected, int type, String ssid, String ip) {

        // Same change test as notifyApChanged, with the connection type added to the comparison.
        if (this.connected.get() == connected && connectionType.get() == type && TextUtils.equals(connectionSsid.get(), ssid) && TextUtils.equals(connectionIp.get(), ip)) {
            return;
        }
        this.connected.set(connected);
        connectionType.set(type);
        connectionSsid.set(ssid);
        connectionIp.set(ip);

        logger.debug("Connection changed:" + connected + " type:" + type + " ssid:" + ssid + " ip:" + ip);
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnectionChanged(connected, type, ssid, ip);
        }
    }

    /**
     * Rebuilds the connection snapshot from the active NetworkInfo and publishes it. For Wi‑Fi it
     * reads WifiInfo; for any other connected type it reads the hotspot configuration by
     * reflection. Exceptions inside the inner lookups only leave values null for later fallbacks,
     * while one outside them is logged and nothing is published.
     */
    void updateNetwork(Context context) {

        logger.info("updateNetwork");
        try {
            // Lets the resource fallbacks below, which read through appContext, work when this
            // runs before init has stored a context.
            if (appContext == null) {
                appContext = context;
                logger.warn("empty again");
            }
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            logger.info("NetworkInfo " + networkInfo);

            // Defaults describe the disconnected case: not connected, type -1, no SSID and no IP.
            boolean connected = false;
            int type = -1;
            String ssid = null;
            String ip = null;
            if (networkInfo != null && networkInfo.isConnected()) {
                type = networkInfo.getType();
                connected = true;
                if (type == ConnectivityManager.TYPE_WIFI) {

                    //first turn to wifiInfo
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    logger.info("WifiInfo " + wifiInfo);
                    // The WifiInfo address is tried first and may later be replaced or extended by
                    // the interface scan.
                    ip = IpAddress.intToIp(wifiInfo.getIpAddress());
                    try {
                        ssid = wifiInfo.getSSID();
                        // SSID fallbacks run in order: WifiInfo, NetworkInfo extra info, the
                        // configured-network lookup, then the default_wifi string.
                        if (TextUtils.isEmpty(ssid) || ssid.contains("<unknown ssid>")) {
                            ssid = networkInfo.getExtraInfo();
                        }
                        boolean ssidEmpty = TextUtils.isEmpty(ssid);
                        // Strips one pair of surrounding quotes, e.g. "HomeNet" with quotes
                        // becomes HomeNet; an unquoted name is kept.
                        if (!ssidEmpty && (ssid.startsWith("\"") && ssid.endsWith("\""))) {
                            ssid = ssid.substring(1, ssid.length() - 1);
                        }
                        if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equalsIgnoreCase(ssid.trim()))
                            ssid = getSsidByNetworkId(getInstance().appContext).replace("\"", "");
                    } catch (Exception e) {
                        logger.error("updateNetwork : " + e.toString());
                    }
                    // Placed after the try, so a failure in any lookup still ends with a readable
                    // name.
                    if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equalsIgnoreCase(ssid.trim()))
                        ssid = appContext.getString(R.string.default_wifi);
                    logger.info("get from wifiInfo ssid:" + ssid + " ip:" + ip);
                } else {
                    //get ssid, ip from the hotspot configuration
                    try {
                        // If the reflective call throws or returns null, the exception is printed
                        // and SSID and IP stay null for the fallbacks below.
                        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        Method method = manager.getClass().getMethod("getWifiApConfiguration");
                        method.setAccessible(true);
                        WifiConfiguration config = (WifiConfiguration) method.invoke(manager);
                        ssid = config.SSID;
                        ip = findHotspotIp(config);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String typeName = networkInfo.getTypeName();
                // Interface-scan address, used below to replace or extend the IP found above.
                String ip2 = getLocalIpAddress();
                logger.info("get from networkInfo again ssid:" + typeName + " ip:" + ip2);
                android.util.Log.e("generateQRCode", "updateNetworkInfo: ip: " + ip);
                if (ip == null || ip.length() == 0 || ip.startsWith("169.254") || ip.startsWith("0.0.")) ip = ip2;
                android.util.Log.e("generateQRCode", "updateNetworkInfo: networkIP: " + ip2);
                android.util.Log.e("generateQRCode", "updateNetworkInfo: mApIp.get(): " + apIp.get());
                if (ip != null && ip2 != null && !ip.contains(ip2)) {
                    ip += "|" + ip2;
                }
                // fall back to the network type name when no usable ssid was found
                if ((TextUtils.isEmpty(ssid) || "<unknown ssid>".equalsIgnoreCase(ssid.trim()))
                        && !TextUtils.isEmpty(typeName) && !"<unknown ssid>".equalsIgnoreCase(typeName.trim())) {
                    ssid = typeName;
                }
            }
            logger.info("ssid " + ssid + "  ip:" + ip);
            // Also runs when disconnected, so listeners learn of the loss as false, -1 and null
            // SSID and IP.
            notifyConnectionChanged(connected, type, ssid, ip);
        } catch (Exception e) {
            logger.error("Exception" + e);
        }
        logger.info("updateNetwork END");
    }

    /**
     * Undoes the registration made in init; failures, such as a receiver that was never
     * registered, are only logged.
     */
    public void unregister() {
        try {
            appContext.unregisterReceiver(this.networkReceiver);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Handles the two actions registered in init; a hotspot change publishes the AP snapshot first
     * and then refreshes the connection snapshot through updateNetwork.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            logger.info("action" + action);

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                updateNetwork(context);
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {

                // hotspot state: 11 = disabled, 13 = enabled
                boolean enabled = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 11) == 13;
                String ssid = null;
                String ip = null;
                if (enabled) {
                    //read from config
                    WifiConfiguration config = null;
                    try {
                        // If the call fails or returns null, the catch sets the default_hotspot
                        // name and config stays null.
                        config = (WifiConfiguration) wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration").invoke(wifiManager);
                        ssid = config.SSID;
                    } catch (Exception e) {
                        e.printStackTrace();
                        ssid = appContext.getString(R.string.default_hotspot);
                    }
                    // findHotspotIp returns its fixed default address when config is null.
                    ip = findHotspotIp(config);
                } else {
                    // A disabled hotspot reports the wifi_ap_ssid string and no IP, the same name
                    // init seeds.
                    ssid = appContext.getString(R.string.wifi_ap_ssid);
                    ip = null;
                }
                // config.SSID can itself be null, so the default name is applied once more.
                if (ssid == null) ssid = appContext.getString(R.string.default_hotspot);
                notifyApChanged(enabled, ssid, ip);
                updateNetwork(context);
            }
        }
    };

    /**
     * Reads the hotspot IP by reflection: the first declared field whose name contains
     * HotspotProfile, then in that object the first field whose name contains ip and holds a
     * non-empty string. The fixed default address is returned when config is null, nothing matches
     * or reflection throws.
     */
    private String findHotspotIp(WifiConfiguration config) {


        String ip = "192.168.43.1";
        if (config != null) {
            try {
                // some vendors keep the hotspot ip in a hidden profile field
                for (Field field : config.getClass().getDeclaredFields()) {
                    if (field.getName().contains("HotspotProfile")) {
                        field.setAccessible(true);
                        Object profile = field.get(config);
                        for (Field hfield : profile.getClass().getDeclaredFields()) {
                            if (hfield.getName().contains("ip")) {
                                hfield.setAccessible(true);
                                String profileip = (String) hfield.get(profile);
                                if (!TextUtils.isEmpty(profileip)) {
                                    ip = profileip;
                                    break;
                                }
                            }
                        }
                        // Stops after the first profile field whether or not an IP was found in
                        // it.
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ip;
    }

    /**
     * Set by init, or by updateNetwork while still null, and used for receiver registration and
     * string resources.
     */
    private Context appContext;

    /**
     * Must run before unregister, which uses the stored context. Placeholders are set before the
     * first updateNetwork, so the getters return readable names until a change is published.
     */
    public void init(Context context) {
        logger.info("init");
        appContext = context;
        connectionSsid.set(context.getString(R.string.no_network));
        apSsid.set(context.getString(R.string.wifi_ap_ssid));
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        updateNetwork(context);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

        // Registered on the stored appContext, the same context unregister uses.
        appContext.registerReceiver(this.networkReceiver, filter);
        logger.info("init end");
    }

    /**
     * notifyNow delivers the current snapshot at once on the calling thread, even if the listener
     * was already registered.
     */
    public void addApListener(ApListener listener, boolean notifyNow) {
        if (listener != null) {
            apListeners.add(listener);
            if (notifyNow) {
                listener.onApChanged(isApEnabled(), getApSsid(), getApIp());
            }
        }
    }

    /**
     * Same as addApListener, delivering the connection snapshot when notifyNow is set.
     */
    public void addConnectionListener(ConnectionListener listener, boolean notifyNow) {
        if (listener != null) {
            connectionListeners.add(listener);
            if (notifyNow) {
                listener.onConnectionChanged(isConnected(), getConnectionType(), getConnectionSsid(), getConnectionIp());
            }
        }
    }

    public String getApIp() {
        return apIp.get();
    }

    public String getApSsid() {
        return apSsid.get();
    }

    public String getConnectionIp() {
        return connectionIp.get();
    }

    public String getConnectionSsid() {
        return connectionSsid.get();
    }

    public int getConnectionType() {
        return connectionType.get();
    }

    public boolean isApEnabled() {
        return apEnabled.get();
    }

    public boolean isConnected() {
        return connected.get();
    }

    public boolean isWifiOrEthernet() {
        // True only when connected and the type is Wi‑Fi or Ethernet; type -1 counts as neither.
        return isConnected() && (getConnectionType() == ConnectivityManager.TYPE_WIFI || getConnectionType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public boolean isWifi() {
        return isConnected() && getConnectionType() == ConnectivityManager.TYPE_WIFI;
    }

    public void removeApListener(ApListener listener) {
        if (listener != null) {
            apListeners.remove(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            connectionListeners.remove(listener);
        }
    }
}
