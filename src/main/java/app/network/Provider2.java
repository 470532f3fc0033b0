/*
 * Tracks the device's network connection and Wi-Fi hotspot state in a process-wide singleton and
 * pushes changes to registered listeners. init stores the context, seeds the SSID labels,
 * registers a ConnectivityManager callback and runs a first updateNetwork. registerReceiver,
 * called after init, adds a broadcast receiver for connectivity and hotspot changes. These
 * triggers lead to updateNetwork, which refreshes hotspot state through checkHotspotStatus, reads
 * the active network, works out a type, SSID and IP, and hands them to
 * dispatchConnectivityChanged. The two dispatch methods cache values in atomics and notify
 * listeners only when something differs, so the getters return the values listeners were last
 * given.
 */
package app.network;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

import app.net.IpAddress;

import com.obtazo.swiftlink.mirror.R;

public class Provider2 {
    private  Logger logger;
    private static volatile Provider2 instance;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private Context context;
    /**
     * The listener sets are copy-on-write, so dispatch iterates a snapshot and a listener may add
     * or remove itself inside a callback without breaking the loop. Adding the same listener twice
     * keeps only one entry.
     */
    private final CopyOnWriteArraySet<ConnectivityListener> connectivityListeners;
    private AtomicBoolean connected;
    private AtomicReference<String> connectionSsid;
    private AtomicReference<String> connectionIp;
    /**
     * -1 means there is no active connection; otherwise it holds a ConnectivityManager TYPE_ value
     * such as TYPE_WIFI.
     */
    private AtomicInteger connectionType;
    private final CopyOnWriteArraySet<HotspotListener> hotspotListeners;
    private AtomicBoolean hotspotEnabled;
    private AtomicReference<String> hotspotSsid;
    private AtomicReference<String> hotspotIp;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Set while updateNetwork runs. The synchronized lock is reentrant, so a listener could
     * otherwise call back into updateNetwork on the same thread; this flag makes such nested calls
     * return at once.
     */
    boolean updating;


    private Provider2() {
        this.logger = Logger.getLogger("NetworkUtil_TV");
        this.connectivityListeners = new CopyOnWriteArraySet();
        this.connected = new AtomicBoolean(false);
        this.connectionIp = new AtomicReference<>(null);
        this.connectionType = new AtomicInteger(-1);
        this.connectionSsid = new AtomicReference<>(null);
        this.hotspotListeners = new CopyOnWriteArraySet<>();
        this.hotspotEnabled = new AtomicBoolean(false);
        this.hotspotSsid = new AtomicReference<>(null);
        this.hotspotIp = new AtomicReference<>(null);
        // A connectivity broadcast just reruns updateNetwork. A hotspot broadcast first rebuilds
        // hotspot state from the intent and the hotspot configuration, dispatches it, and then
        // reruns updateNetwork.
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Provider2.this.logger.info("action:" + action);
                if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                    Provider2.this.updateNetwork(context);
                } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                    // A missing wifi_state extra defaults to 11, which counts as disabled; only 13
                    // counts as enabled.
                    boolean enabled = intent.getIntExtra("wifi_state", 11) == 13;
                    String ssid = "";
                    String ip = "";
                    if (enabled) {
                        WifiConfiguration config = null;
                        try {
                            // The configuration is read through reflection. If that fails, or
                            // config is null so reading SSID throws, the SSID falls back to the
                            // no-hotspot label. parseApIp still runs on whatever config was
                            // obtained and returns the default address for null.
                            Method method = Provider2.this.wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration", new Class[0]);
                            config = (WifiConfiguration) method.invoke(Provider2.this.wifiManager, new Object[0]);
                            ssid = config.SSID;
                        } catch (Exception e) {
                            e.printStackTrace();
                            ssid = Provider2.this.context.getString(R.string.notify_no_hotspot);
                        }
                        ip = Provider2.this.parseApIp(config);
                    } else {
                        ssid = Provider2.this.context.getString(R.string.simple_hotspot);
                        ip = null;
                    }
                    // Covers a configuration whose SSID field is null.
                    if (ssid == null) {
                        ssid = Provider2.this.context.getString(R.string.notify_no_hotspot);
                    }
                    Provider2.this.dispatchHotspotChanged(enabled, ssid, ip);
                    // updateNetwork also calls checkHotspotStatus, which re-dispatches only if its
                    // reading differs from what was just dispatched.
                    Provider2.this.updateNetwork(context);
                }
            }
        };
        this.updating = false;
    }

    private String parseApIp(WifiConfiguration config) {
        if (config != null) {
            try {
                Field[] configFields = config.getClass().getDeclaredFields();
                int configFieldCount = configFields.length;

                for(int index = 0; index < configFieldCount; ++index) {
                    Field configField = configFields[index];
                    if (configField.getName().contains("HotspotProfile")) {
                        configField.setAccessible(true);
                        Object profile = configField.get(config);
                        Field[] profileFields = profile.getClass().getDeclaredFields();
                        int profileFieldCount = profileFields.length;

                        for(int profileIndex = 0; profileIndex < profileFieldCount; ++profileIndex) {
                            Field profileField = profileFields[profileIndex];
                            if (profileField.getName().contains("ip")) {
                                profileField.setAccessible(true);
                                String ip = (String)profileField.get(profile);
                                if (!TextUtils.isEmpty(ip)) {
                                    return ip;
                                }
                            }
                        }

                        return "192.168.43.1";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "192.168.43.1";
    }

    /**
     * Double-checked locking on a volatile field, so concurrent first calls still create one
     * instance.
     */
    public static Provider2 getInstance() {
        if (instance == null) {
            synchronized(Provider2.class) {
                if (instance == null) {
                    instance = new Provider2();
                }
            }
        }

        return instance;
    }

    /**
     * Returns the first IPv4 address, in enumeration order across all interfaces, that is neither
     * wildcard nor loopback. Returns null when there is none or enumeration throws. The outer loop
     * never repeats: it either returns an address or falls through to null.
     */
    private String getIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while(true) {
                while(interfaces.hasMoreElements()) {
                    NetworkInterface interf = interfaces.nextElement();
                    Enumeration addrs = interf.getInetAddresses();

                    while(addrs.hasMoreElements()) {
                        InetAddress addr = (InetAddress)addrs.nextElement();
                        if (!addr.isAnyLocalAddress() && !addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                            return addr.getHostAddress();
                        }
                    }
                }

                return null;
            }
        } catch (Exception e) {
            this.logger.error("getIpAddress exception:" + e);
            return null;
        }
    }

    /**
     * Returns "<unknown ssid>" when there is no WifiManager, when ACCESS_FINE_LOCATION is not
     * granted, when no configured network matches, or on error. A matched SSID
     * may still carry surrounding quotes.
     */
    private String getSsidByNetworkId(Context context) {
        String ret = "<unknown ssid>";
        if (this.wifiManager != null) {
            try {
                int networkId = this.wifiManager.getConnectionInfo().getNetworkId();
                if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return "<unknown ssid>";
                }
                // A null list from getConfiguredNetworks throws into the catch, leaving the
                // unknown default.
                Iterator<WifiConfiguration> iterator = this.wifiManager.getConfiguredNetworks().iterator();

                while(iterator.hasNext()) {
                    WifiConfiguration item = iterator.next();
                    if (item.networkId == networkId) {
                        ret = item.SSID;
                        break;
                    }
                }
            } catch (Exception e) {
                this.logger.error("getSSIDByNetworkId : " + e.toString());
            }
        }

        return ret;
    }

    /**
     * Reads the AP state through the hidden getWifiApState method and builds SSID and IP as the
     * hotspot broadcast branch does, except that a null configured SSID is passed on as null. If
     * getWifiApState cannot be invoked, only a stack trace is printed and the cached hotspot state
     * stays as it was.
     */
    private void checkHotspotStatus() {
        try {
            Method getWifiApStateMethod = this.wifiManager.getClass().getDeclaredMethod("getWifiApState");
            getWifiApStateMethod.setAccessible(true);
            int wifiApState = (Integer)getWifiApStateMethod.invoke(this.wifiManager);
            boolean hotspotEnabled = wifiApState == 13;
            String hotspotSsid;
            String hotspotIp;
            if (!hotspotEnabled) {
                hotspotIp = null;
                hotspotSsid = this.context.getString(R.string.simple_hotspot);
            } else {
                WifiConfiguration config = null;

                try {
                    Method method = this.wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
                    config = (WifiConfiguration)method.invoke(this.wifiManager);
                    hotspotSsid = config.SSID;
                } catch (Exception e) {
                    this.logger.error("checkHotspotStatus: " + e.toString());
                    hotspotSsid = this.context.getString(R.string.notify_no_hotspot);
                }

                hotspotIp = this.parseApIp(config);
            }

            this.dispatchHotspotChanged(hotspotEnabled, hotspotSsid, hotspotIp);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * All three atomics are written before any listener runs, so a listener calling the getters
     * sees the new values. Nothing is sent when enabled state, SSID and IP all match the cache;
     * TextUtils.equals treats two nulls as equal.
     */
    private void dispatchHotspotChanged(boolean hotspotEnabled, String hotspotSsid, String ip) {
        if (this.hotspotEnabled.get() != hotspotEnabled || !TextUtils.equals(this.hotspotSsid.get(), hotspotSsid) || !TextUtils.equals(this.hotspotIp.get(), ip)) {
            this.hotspotEnabled.set(hotspotEnabled);
            this.hotspotSsid.set(hotspotSsid);
            this.hotspotIp.set(ip);
            this.logger.debug("Wifi AP changed:" + hotspotEnabled + " ssid:" + hotspotSsid + " ip:" + ip);
            Iterator iterator = this.hotspotListeners.iterator();

            while(iterator.hasNext()) {
                HotspotListener listener = (HotspotListener)iterator.next();
                listener.onHotspotChanged(hotspotEnabled, hotspotSsid, ip);
            }
        }

    }

    /**
     * Uses the same change test as dispatchHotspotChanged, over connected, type, SSID and IP. When
     * reached from updateNetwork, listeners run on that caller's thread while its lock is held.
     */
    private void dispatchConnectivityChanged(boolean connected, int type, String ssid, String ip) {
        if (this.connected.get() != connected || this.connectionType.get() != type || !TextUtils.equals((CharSequence)this.connectionSsid.get(), ssid) || !TextUtils.equals((CharSequence)this.connectionIp.get(), ip)) {
            this.connected.set(connected);
            this.connectionType.set(type);
            this.connectionSsid.set(ssid);
            this.connectionIp.set(ip);
            this.logger.debug("Connection changed:" + connected + " type:" + type + " ssid:" + ssid + " ip:" + ip);
            Iterator iterator = this.connectivityListeners.iterator();

            while(iterator.hasNext()) {
                Provider2.ConnectivityListener listener = (Provider2.ConnectivityListener)iterator.next();
                listener.onConnectivityChanged(connected, type, ssid, ip);
            }
        }

    }

    /**
     * Registers a callback for a NetworkRequest built with no extra settings. onAvailable reruns
     * updateNetwork only when capabilities can be read; the transport checks only choose the log
     * message. onLost only logs, so a lost network does not by itself refresh the cached state.
     */
    public void registerNetworkCallbacks(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
        NetworkRequest request = (new NetworkRequest.Builder()).build();
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        Provider2.this.logger.info("NetworkCallback - Switched to Ethernet");
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        Provider2.this.logger.info("NetworkCallback - Switched to Wi-Fi");
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        Provider2.this.logger.info("NetworkCallback - Switched to Cellular");
                    } else {
                        Provider2.this.logger.info("NetworkCallback - Switched to unknown network type");
                    }
                    Provider2.this.updateNetwork(context);
                }
            }

            @Override
            public void onLost(Network network) {
                Provider2.this.logger.info("NetworkCallback - Network lost: " + network.toString());
            }
        };
        cm.registerNetworkCallback(request, callback);
    }

    /**
     * Synchronized so that broadcast, callback and init calls run one at a time. It starts from
     * disconnected, type -1, and null SSID and IP, and dispatches those when there is no connected
     * active network. If an exception escapes the inner steps, nothing is dispatched and the cache
     * keeps its old values.
     */
    synchronized void updateNetwork(Context context) {
        this.logger.info("updateNetwork");
        if (this.updating) {
            this.logger.info("updateNetwork End: isUpdating = true;");
        } else {
            String networkSsid = null;
            String networkIp = null;
            boolean networkConnected = false;
            int networkType = -1;
            this.updating = true;

            try {
                String ssidFromNetworkInfo;
                String ssidFromWifiInfo;
                // context is normally set by init; a call made before init adopts the passed
                // context so the getString calls below work.
                if (this.context == null) {
                    this.context = context;
                    this.logger.warn("empty again");
                }

                // Both managers are fetched again from the application context on every update.
                this.wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
                this.connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService("connectivity");
                // Hotspot state is refreshed first, so hotspotIp is current when it is logged
                // further down.
                this.checkHotspotStatus();
                NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
                this.logger.info("NetworkInfo " + networkInfo);
                if (networkInfo != null && networkInfo.isConnected()) {
                    networkConnected = true;
                    networkType = networkInfo.getType();
                    ssidFromWifiInfo = null;
                    // The SSID is resolved in order: WifiInfo, then NetworkInfo extra info, then
                    // the configured-network lookup, then the localized unknown label.
                    if (networkType == ConnectivityManager.TYPE_WIFI) {
                        WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
                        this.logger.info("WifiInfo " + wifiInfo);
                        // The int address is converted by IpAddress.intToIp. A result that is
                        // null, empty, or starts with 169.254 or 0.0. is replaced by the interface
                        // scan further down.
                        networkIp = IpAddress.intToIp(wifiInfo.getIpAddress());

                        try {
                            ssidFromWifiInfo = wifiInfo.getSSID();
                            if (TextUtils.isEmpty(ssidFromWifiInfo) || ssidFromWifiInfo.contains("<unknown ssid>")) {
                                ssidFromWifiInfo = networkInfo.getExtraInfo();
                            }

                            // Strips one pair of surrounding quotes; for example "HomeNet", quotes
                            // included, becomes HomeNet.
                            if (!TextUtils.isEmpty(ssidFromWifiInfo) && ssidFromWifiInfo.startsWith("\"") && ssidFromWifiInfo.endsWith("\"")) {
                                ssidFromWifiInfo = ssidFromWifiInfo.substring(1, ssidFromWifiInfo.length() - 1);
                            }

                            if (TextUtils.isEmpty(ssidFromWifiInfo) || "<unknown ssid>".equalsIgnoreCase(ssidFromWifiInfo.trim())) {
                                // Looks up through the singleton's context, which is this same
                                // object's context. replace removes every quote from the
                                // configured SSID.
                                ssidFromWifiInfo = getSsidByNetworkId(Provider2.getInstance().context).replace("\"", "");
                            }
                        } catch (Exception e) {
                            this.logger.error("updateNetwork : " + e.toString());
                        }

                        // Also reached when the try above threw, so a failed lookup still ends
                        // with the localized unknown label rather than null.
                        if (TextUtils.isEmpty(ssidFromWifiInfo) || "<unknown ssid>".equalsIgnoreCase(ssidFromWifiInfo.trim())) {
                            ssidFromWifiInfo = this.context.getString(R.string.unknown_ssid);
                        }

                        this.logger.info("get from wifiInfo ssid:" + ssidFromWifiInfo + " ip:" + networkIp);
                        networkSsid = ssidFromWifiInfo;
                    } else if (networkType == ConnectivityManager.TYPE_ETHERNET) {
                        // ssidFromWifiInfo is reused here to hold the Ethernet IP, not an SSID.
                        ssidFromWifiInfo = null;

                        try {
                            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

                            while(interfaces.hasMoreElements()) {
                                NetworkInterface intf = interfaces.nextElement();
                                if (intf.isUp() && !intf.isLoopback()) {
                                    String name = intf.getName();
                                    // Only up, non-loopback interfaces whose names start with eth,
                                    // usb or en are considered. The first IPv4 non-loopback
                                    // address on the first such interface that has one wins.
                                    if (!name.startsWith("eth") && !name.startsWith("usb") && !name.startsWith("en")) {
                                        continue;
                                    }

                                    Enumeration<InetAddress> addresses = intf.getInetAddresses();

                                    while(addresses.hasMoreElements()) {
                                        InetAddress address = addresses.nextElement();
                                        if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                                            ssidFromWifiInfo = address.getHostAddress();
                                            break;
                                        }
                                    }

                                    if (!TextUtils.isEmpty(ssidFromWifiInfo)) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            this.logger.error("Failed get Ethernet IP: " + e.toString());
                        }

                        networkIp = ssidFromWifiInfo;
                        // For Ethernet, the SSID slot carries the localized Ethernet label.
                        networkSsid = this.context.getString(R.string.simple_ethernet);
                        this.logger.info("get from Ethernet ip:" + networkIp);
                    } else {
                        // Any other type, mobile for example, reports the SSID and IP of the
                        // hotspot configuration, read through the public getMethod. On failure
                        // both stay null and are filled by the fallbacks below.
                        networkSsid = null;
                        networkIp = null;

                        try {
                            WifiManager manager = (WifiManager)context.getSystemService("wifi");
                            Method method = manager.getClass().getMethod("getWifiApConfiguration");
                            method.setAccessible(true);
                            WifiConfiguration config = (WifiConfiguration)method.invoke(manager);
                            networkSsid = config.SSID;
                            networkIp = this.parseApIp(config);
                        } catch (Exception e) {
                            this.logger.error("getWifiApConfiguration:" + e.toString());
                            e.printStackTrace();
                        }
                    }

                    ssidFromNetworkInfo = networkInfo.getTypeName();
                    // ssidFromWifiInfo now holds the result of getIpAddress, which serves as the
                    // fallback IP.
                    ssidFromWifiInfo = this.getIpAddress();
                    this.logger.info("get from networkInfo again ssid:" + ssidFromNetworkInfo + " ip:" + ssidFromWifiInfo);
                    Log.e("generateQRCode", "updateNetworkInfo: ip: " + networkIp);
                    if (networkIp == null || networkIp.length() == 0 || networkIp.startsWith("169.254") || networkIp.startsWith("0.0.")) {
                        networkIp = ssidFromWifiInfo;
                    }

                    Log.e("generateQRCode", "updateNetworkInfo: networkIP: " + ssidFromWifiInfo);
                    Log.e("generateQRCode", "updateNetworkInfo: mApIp.get(): " + this.hotspotIp.get());
                    // The SSID falls back to the network type name, such as MOBILE, only when the
                    // current SSID is empty or unknown and the type name is usable. The Wi-Fi and
                    // Ethernet branches always set a label, so in practice only the other-type
                    // branch reaches this.
                    if ((TextUtils.isEmpty(networkSsid) || "<unknown ssid>".equalsIgnoreCase(networkSsid.trim())) && !TextUtils.isEmpty(ssidFromNetworkInfo) && !"<unknown ssid>".equalsIgnoreCase(ssidFromNetworkInfo.trim())) {
                        networkSsid = ssidFromNetworkInfo;
                    }
                }

                this.logger.info("ssid " + networkSsid + "  ip:" + networkIp);
                this.dispatchConnectivityChanged(networkConnected, networkType, networkSsid, networkIp);
            } catch (Exception e) {
                this.logger.error("Exception" + e);
            }

            // Reset after the catch, so an exception does not leave later updates blocked.
            this.updating = false;
            this.logger.info("updateNetwork END");
        }
    }

    public String getHotspotIp() {
        return this.hotspotIp.get();
    }

    public String getHotspotSsid() {
        return this.hotspotSsid.get();
    }

    public String getConnectionIp() {
        return connectionIp.get();
    }

    /**
     * Returns the last site-local address seen across all interfaces, IPv4 or IPv6. Returns an
     * empty string when there is none or when enumeration throws SocketException.
     */
    public String getSiteLocalIp() {
        String ip = "";

        try {
            Enumeration<NetworkInterface> enumInt = NetworkInterface.getNetworkInterfaces();

            while(enumInt.hasMoreElements()) {
                NetworkInterface intf = enumInt.nextElement();
                Enumeration enumAddress = intf.getInetAddresses();

                while(enumAddress.hasMoreElements()) {
                    InetAddress inetAddress = (InetAddress)enumAddress.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        ip = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            ip = "";
        }

        return ip;
    }

    public String getConnectionSsid() {
        return connectionSsid.get();
    }

    public int getConnectionType() {
        return connectionType.get();
    }

    /**
     * Must run before registerReceiver, which registers through the context stored here. The SSID
     * fields are seeded with labels so the getters return text before the first dispatch. The
     * first updateNetwork then overwrites them with whatever it computes whenever any value
     * differs.
     */
    public void init(Context context) {
        this.logger.info("init");
        this.context = context;
        this.connectionSsid.set(context.getString(R.string.simple_no_wifi));
        this.hotspotSsid.set(context.getString(R.string.simple_hotspot));
        this.wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
        this.connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService("connectivity");
        this.registerNetworkCallbacks(context);
        this.updateNetwork(context);
        this.logger.info("init end");
    }

    public boolean isHotspotEnabled() {
        return this.hotspotEnabled.get();
    }

    public boolean isConnected() {
        return this.connected.get();
    }

    /**
     * True only for a connected network whose cached type is TYPE_WIFI or TYPE_ETHERNET.
     */
    public boolean isWifiOrEthernet() {
        return this.isConnected() && (this.getConnectionType() == ConnectivityManager.TYPE_WIFI || this.getConnectionType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * A null listener is ignored. With initialize true, the listener is called at once on the
     * caller's thread with the cached hotspot values.
     */
    public void addHotspotListener(HotspotListener listener, boolean initialize) {
        if (listener != null) {
            this.hotspotListeners.add(listener);
            if (initialize) {
                listener.onHotspotChanged(this.isHotspotEnabled(), this.getHotspotSsid(), this.getHotspotIp());
            }
        }

    }

    public void removeHotspotListener(HotspotListener listener) {
        if (listener != null) {
            this.hotspotListeners.remove(listener);
        }

    }

    /**
     * Same contract as addHotspotListener, but replays the cached connection state.
     */
    public void addConnectivityListener(ConnectivityListener listener, boolean initialize) {
        if (listener != null) {
            this.connectivityListeners.add(listener);
            if (initialize) {
                listener.onConnectivityChanged(this.isConnected(), this.getConnectionType(), this.getConnectionSsid(), this.getConnectionIp());
            }
        }

    }

    public void removeConnectivityListener(ConnectivityListener listener) {
        if (listener != null) {
            this.connectivityListeners.remove(listener);
        }

    }

    /**
     * Relies on init having set the context; without it the registration fails and the error is
     * only logged.
     */
    public void registerReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            this.context.registerReceiver(this.connectivityReceiver, filter);
        } catch (Exception e) {
            this.logger.error(e);
        }

    }

    /**
     * Receives the values cached by dispatchConnectivityChanged. When disconnected, type is -1 and
     * ssid and ip are null.
     */
    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected, int type, String ssid, String ip);
    }

    /**
     * When the AP is off, enabled is false, ip is null and ssid is the localized hotspot label.
     */
    public interface HotspotListener {
        void onHotspotChanged(boolean enabled, String ssid, String ip);
    }
}
