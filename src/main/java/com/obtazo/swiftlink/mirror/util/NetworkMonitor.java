/*
 * Keeps an app-wide cached picture of the network: whether a connection is up, with its type, name
 * and IPv4 address, and whether the Wi-Fi hotspot is on, with its name and address. init must run
 * once with a Context: it records placeholder names, takes a first snapshot through updateNetwork
 * and registers a receiver so later connectivity and hotspot broadcasts refresh the cache. Each
 * refresh goes through dispatchConnectionChanged or dispatchApChanged, which store the new values
 * in atomic fields and notify registered listeners only when something changed. The getters return
 * the cached values without asking the system.
 */
package com.obtazo.swiftlink.mirror.util;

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

import androidx.core.content.ContextCompat;

import com.obtazo.swiftlink.mirror.R;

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

import app.net.IpAddress;

public class NetworkMonitor {
    private Logger logger = Logger.getLogger("NetworkUtil");
    private Context context;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    /**
     * CopyOnWriteArraySet ignores duplicate listeners and iterates over a snapshot, so a listener
     * may add or remove listeners during a callback without a ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();
    private AtomicBoolean connected = new AtomicBoolean(false);
    private AtomicReference<String> connectionIp = new AtomicReference<>(null);
    /**
     * Stays -1 until a connected network is seen; otherwise it holds the ConnectivityManager type
     * of the active network.
     */
    private AtomicInteger connectionType = new AtomicInteger(-1);
    /**
     * init stores the not_connected text here, but the update it runs right after replaces it;
     * with no network that replacement is null, because the dispatch sees the name differ.
     */
    private AtomicReference<String> connectionSsid = new AtomicReference<>(null);

    private final CopyOnWriteArraySet<ApStateListener> apListeners = new CopyOnWriteArraySet<>();
    private AtomicBoolean apEnabled = new AtomicBoolean(false);
    /**
     * Holds the hotspot_stopped text after init; updateNetwork never touches hotspot fields, so
     * this changes only when a hotspot broadcast arrives.
     */
    private AtomicReference<String> apSsid = new AtomicReference<>(null);
    /**
     * Null until a broadcast reports the hotspot enabled; a disabled broadcast sets it back to
     * null.
     */
    private AtomicReference<String> apIp = new AtomicReference<>(null);


    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private volatile static NetworkMonitor instance;
    public static NetworkMonitor getInstance(){
        if(instance == null){
            synchronized (NetworkMonitor.class){
                if(instance == null){
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor sets no context, so isNotInitialized stays true until init or updateNetwork
     * stores one.
     */
    private NetworkMonitor(){
        logger.info("new one");
    }

    /**
     * Does nothing when all three values match the stored ones. The fields are written one after
     * another, so a reader on another thread may briefly see new and old values together.
     */
    private void dispatchApChanged(boolean enabled, String ssid, String ip) {
        if (apEnabled.get() != enabled || !TextUtils.equals(apSsid.get(), ssid) || !TextUtils.equals(apIp.get(), ip)) {
            apEnabled.set(enabled);
            apSsid.set(ssid);
            apIp.set(ip);
            logger.debug("Wi-Fi AP changed:" + enabled + " ssid:" + ssid + " ip:" + ip);
            // Listeners run synchronously on the calling thread, which is the main thread when the
            // change comes from a broadcast.
            for (ApStateListener listener : apListeners) {
                listener.onApStateChanged(enabled, ssid, ip);
            }
        }
    }

    private void dispatchConnectionChanged(boolean connected, int type, String ssid, String ip) {
        if (this.connected.get() != connected || this.connectionType.get() != type
                || !TextUtils.equals(this.connectionSsid.get(), ssid) || !TextUtils.equals(this.connectionIp.get(), ip)) {
            this.connected.set(connected);
            this.connectionType.set(type);
            this.connectionSsid.set(ssid);
            this.connectionIp.set(ip);
            logger.debug("Connection changed:" + connected + " type:" + type + " ssid:" + ssid + " ip:" + ip);
            for (ConnectionListener listener : connectionListeners) {
                listener.onConnectionChanged(connected, type, ssid, ip);
            }
        }
    }

    /**
     * Stores the context used later for string lookups and takes a snapshot before registering, so
     * the cache holds connection values even if no broadcast ever arrives.
     */
    public void init(Context context) {
        logger.info("init");
        this.context = context;
        connectionSsid.set(context.getString(R.string.not_connected));
        apSsid.set(context.getString(R.string.hotspot_stopped));
        updateNetwork(context);
        logger.info("registerReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The hotspot state action is given as a literal string, and the receiver below compares
        // against the same literal.
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        this.context.registerReceiver(receiver, filter);
        logger.info("init END");
    }

    /**
     * Asks WifiManager directly through reflection instead of reading the cache and does not
     * update apEnabled. Any failure, including wifiManager still being null before the first
     * updateNetwork, gives false.
     */
    public boolean queryApEnabled() {
        final int API_AP_STATE_ENABLED = 13;
        try {
            int apState = (Integer)wifiManager.getClass().getMethod("getWifiApState").invoke(wifiManager);
            logger.info("getApEnabled : " + apState);
            return apState == API_AP_STATE_ENABLED;
        } catch (Exception e) {
            logger.error("getApEnabled :" + e);
            return false;
        }
    }

    /**
     * Checks the cached state first and only rescans when neither a LAN connection nor the hotspot
     * is reported. The rescan never changes hotspot state, so the second check can only turn true
     * through the LAN connection.
     */
    public boolean isNetworkAvailable(Context context){
        boolean isLan = isLanConnected();
        boolean isAp= isApEnabled();
        logger.info("isLAN:"+isLan);
        logger.info("isApEnable:"+isAp);
        if(!isLan && !isAp){
            updateNetwork(context);
            isLan = isLanConnected();
            isAp= isApEnabled();
            logger.info("isLAN:"+isLan);
            logger.info("isApEnable:"+isAp);
            if(!isLan && !isAp){
                return false;
            }
        }
        return true;
    }

    /**
     * Connectivity broadcasts trigger a full rescan; hotspot broadcasts are read from the intent
     * itself and go straight to dispatchApChanged.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.info("BroadcastReceiver action:" + action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                updateNetwork(context);
            } else {
                if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                    // Only WIFI_AP_STATE_ENABLED counts as enabled. Any other value, including the
                    // default used when the extra is missing, counts as disabled.
                    int state = intent.getIntExtra("wifi_state", 11);
                    boolean isEnable = (state == NetworkUtil.WIFI_AP_STATE_ENABLED);
                    String ssid = null;
                    String ip = null;
                    if (isEnable) {
                        WifiConfiguration configuration = null;
                        try {
                            // Reads the hotspot configuration through reflection; a failure or a
                            // null result ends in the catch, which names the hotspot with the
                            // mirror_title text.
                            configuration = (WifiConfiguration)wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration").invoke(wifiManager);
                            ssid = configuration.SSID;
                        } catch (Exception e) {
                            logger.error("mBroadcastReceiver: " + e.toString());
                            ssid = NetworkMonitor.this.context.getString(R.string.mirror_title);
                        }
                        // Runs even when configuration is null, in which case readApIp returns its
                        // fixed default address.
                        ip = readApIp(configuration);
                    }else{
                        // A disabled hotspot gets the hotspot_stopped text as its name and a null
                        // address.
                        ssid = NetworkMonitor.this.context.getString(R.string.hotspot_stopped);
                    }
                    dispatchApChanged(isEnable,ssid,ip);
                }
            }
        }
    };

    /**
     * Rebuilds the connection snapshot from the active NetworkInfo and dispatches it; with no
     * connected active network it dispatches false, type -1 and null name and address. An
     * exception anywhere aborts the update and leaves the cached state as it was.
     */
    public void updateNetwork(Context context){
        logger.info("updateNetwork");
        try {
            boolean connected = false;
            String ssid = null;
            String ip = null;
            int type = -1;
            // Lets updateNetwork run before init, for example from isNetworkAvailable, by keeping
            // the given context.
            if(this.context == null){
                this.context = context;
                logger.warn("empty again");
            }
            // Both managers are fetched again on every call from the application context;
            // queryApEnabled, getCurrentSsid and refreshSsid use the wifiManager stored here.
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            logger.info("NetworkInfo " + networkInfo);
            if (networkInfo != null && networkInfo.isConnected()) {
                type = networkInfo.getType();
                connected = true;
                String ssidTmp;
                String ipTmp;
                // For Wi-Fi the name is tried in order: WifiInfo SSID, NetworkInfo extra info, the
                // saved configuration with the same network id, and finally the wifi_connected
                // text.
                if (type == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    logger.info("WifiInfo " + wifiInfo);
                    ipTmp = IpAddress.intToIp(wifiInfo.getIpAddress());
                    String wifiSsid = null;
                    try {
                        wifiSsid = wifiInfo.getSSID();
                        if (TextUtils.isEmpty(wifiSsid) || wifiSsid.contains("<unknown ssid>")) {
                            wifiSsid = networkInfo.getExtraInfo();
                        }
                        // Names that come wrapped in double quotes lose one pair, so "\"Home\""
                        // becomes "Home".
                        if (!TextUtils.isEmpty(wifiSsid) && wifiSsid.startsWith("\"") && wifiSsid.endsWith("\"")) {
                            wifiSsid = wifiSsid.substring(1, wifiSsid.length() - 1);
                        }
                        // Some devices hide the SSID; look it up among the configured networks
                        if (TextUtils.isEmpty(wifiSsid) || "<unknown ssid>".equalsIgnoreCase(wifiSsid.trim())) {
                            wifiSsid = getCurrentSsid(NetworkMonitor.getInstance().context);
                            // Removes every quote character, since saved configurations keep the
                            // SSID quoted.
                            wifiSsid = wifiSsid.replace("\"", "");
                        }

                    } catch (Exception e) {
                        logger.error("updateNetwork : " + e.toString());
                    }
                    if (TextUtils.isEmpty(wifiSsid) || "<unknown ssid>".equalsIgnoreCase(wifiSsid.trim())) {
                        wifiSsid = this.context.getString(R.string.wifi_connected);
                    }
                    logger.info("get from wifiInfo ssid:" + wifiSsid + " ip:" + ipTmp);
                    ssidTmp = wifiSsid;
                } else {
                    // For any other active network, the hotspot configuration is tried for name
                    // and address; on failure both stay null and the later steps fill them.
                    try {
                        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                        Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
                        method.setAccessible(true);
                        //配置好点对点的热点
                        WifiConfiguration configuration = (WifiConfiguration)method.invoke(wifiManager);
                        ssidTmp = configuration.SSID;
                        ipTmp = readApIp(configuration);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ssidTmp = null;
                        ipTmp = null;
                    }
                }
                String typeName = networkInfo.getTypeName();
                // The interface address is read on every connected path but is used only when the
                // address found so far is missing or starts with one of the prefixes below.
                String interfaceIp = getIpAddress();
                logger.info("get from networkInfo again ssid:" + typeName + " ip:" + interfaceIp);
                // Replace a missing or link-local address with the one read from the interfaces
                if (ipTmp == null || ipTmp.length() == 0 || ipTmp.startsWith("169.254") || ipTmp.startsWith("0.0.")) {
                    ipTmp = interfaceIp;
                }

                // Keeps ssidTmp when it is usable, or when typeName is empty or the unknown
                // marker; otherwise the type name becomes the name. For mobile data with a failed
                // hotspot lookup, ssidTmp is null and typeName is "MOBILE", so the stored name is
                // "MOBILE".
                if ((!TextUtils.isEmpty(ssidTmp) && !"<unknown ssid>".equalsIgnoreCase(ssidTmp.trim()))
                        || TextUtils.isEmpty(typeName) || "<unknown ssid>".equalsIgnoreCase(typeName.trim())) {
                    ssid = ssidTmp ;
                    ip = ipTmp;
                } else {
                    ssid = typeName;
                    ip = ipTmp;
                }
            }
            logger.info("ssid " + ssid + "  ip:" + ip);
            dispatchConnectionChanged(connected, type, ssid, ip);
        } catch (Exception e) {
            logger.error("Exception"+e);
        }
        logger.info("updateNetwork END");
    }



    /**
     * True until init or updateNetwork has stored a context.
     */
    public boolean isNotInitialized(){
        return context == null;
    }

    public boolean isConnected(){
        return connected.get();
    }

    /**
     * Counts only Wi-Fi; isLanConnected also accepts Ethernet.
     */
    public boolean isWifiConnected() {
        return isConnected() && getConnectionType() == ConnectivityManager.TYPE_WIFI;
    }
    public boolean isApEnabled(){
        boolean apEnable = apEnabled.get();
        logger.info("   isApEnabled:" + apEnable);
        return apEnable;
    }
    /**
     * Requires a cached connection of type Wi-Fi or Ethernet, so mobile data does not count as
     * LAN.
     */
    public boolean isLanConnected(){
        boolean connect = isConnected();
        int connectType = getConnectionType();
        logger.info("isLAN  isConnected:"+connect + "  type:"+connectType);
        return isConnected()    //先不区分有线
                &&  (getConnectionType() == ConnectivityManager.TYPE_WIFI || getConnectionType() == ConnectivityManager.TYPE_ETHERNET);

    }
    public String getConnectionSsid() {
        return connectionSsid.get();
    }

    public int getConnectionType() {
        return connectionType.get();
    }

    public String getConnectionIp() {
        return connectionIp.get();
    }

    public String getApSsid() {
        return apSsid.get();
    }

    public String getApIp() {
        return apIp.get();
    }

    /**
     * Returns the first IPv4 address that is neither the wildcard nor loopback, in the order the
     * system lists interfaces, or null when none is found or the listing fails.
     */
    private String getIpAddress() {
        String ipAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> inetAddresses = intf.getInetAddresses(); inetAddresses.hasMoreElements(); ) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isAnyLocalAddress() && !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ipAddress = inetAddress.getHostAddress();
                        return ipAddress;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("getIpAddress : " + e.toString());
        }
        return ipAddress;
    }

    /**
     * Finds the SSID of the current network among saved configurations by network id. It returns
     * "<unknown ssid>" when wifiManager is unset, fine location permission is missing, no
     * configuration matches, or any exception occurs, such as a null list. A found SSID keeps its
     * quotes.
     */
    private String getCurrentSsid(Context context) {
        String ssid = "<unknown ssid>";
        if (wifiManager != null) {
            try {
                int netId = wifiManager.getConnectionInfo().getNetworkId();
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // 如果缺少定位权限则直接返回默认SSID
                    return ssid;
                }
                List<WifiConfiguration>  configurations = wifiManager.getConfiguredNetworks();
                for(WifiConfiguration configuration:configurations){
                    if(configuration.networkId == netId){
                        ssid = configuration.SSID;
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("getSSIDByNetworkId : " + e.toString());
            }
        }
        return ssid;
    }

    /**
     * Null is ignored. With now set, the listener is called at once with the cached values, even
     * when it was already registered.
     */
    public void addApListener(ApStateListener listener,boolean now){
        if(listener != null){
            apListeners.add(listener);
            if(now){
                listener.onApStateChanged(isApEnabled(),getApSsid(),getApIp());
            }
        }
    }

    /**
     * Null is ignored. With now set, the listener gets the cached connection values at once, even
     * when it was already registered.
     */
    public void addConnectionListener(ConnectionListener listener,boolean now){
        if(listener != null){
            connectionListeners.add(listener);
            if(now){
                listener.onConnectionChanged(isConnected(),getConnectionType(),getConnectionSsid(),getConnectionIp());
            }
        }
    }

    /**
     * Null is ignored; removing a listener that is not registered has no effect.
     */
    public void removeApListener(ApStateListener listener){
        if(listener != null){
            apListeners.remove(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener){
        if(listener != null){
            connectionListeners.remove(listener);
        }
    }
    /**
     * Re-reads only the Wi-Fi name and dispatches it with the cached connected flag, type and
     * address, so listeners hear only if the name changed. It acts only while the cache says Wi-Fi
     * is connected, which also means updateNetwork has set wifiManager. Unlike updateNetwork it
     * has no extra-info or saved-network fallback; an unreadable name becomes the wifi_connected
     * text.
     */
    public void refreshSsid() {
        if (isWifiConnected()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = null;
            try {
                String wifiSsid = wifiInfo.getSSID();
                if (!TextUtils.isEmpty(wifiSsid) && !wifiSsid.contains("<unknown ssid>")) {
                    ssid = wifiSsid;
                }
                if (!TextUtils.isEmpty(ssid) && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }

            } catch (Exception e) {
                logger.error("refreshSSID: " + e.toString());
            }
            if (TextUtils.isEmpty(ssid)) {
                ssid = context.getString(R.string.wifi_connected);
            }
            dispatchConnectionChanged(isConnected(), getConnectionType(), ssid, getConnectionIp());
        }
    }


    /**
     * Starts from a fixed default address and, through reflection, looks for the first declared
     * field whose name contains "HotspotProfile", then inside that object for the first field
     * whose name contains "ip" and holds a non-empty string. A null configuration, no matching
     * field or any reflection error leaves the default.
     */
    private String readApIp(WifiConfiguration configuration){
        String ip = "192.168.43.1";
        if (configuration != null) {
            try {
                Field[] fields = configuration.getClass().getDeclaredFields();
                for (Field configField : fields) {
                    if (configField.getName().contains("HotspotProfile")) {
                        configField.setAccessible(true);
                        Object profile = configField.get(configuration);
                        Field[] profileFields = profile.getClass().getDeclaredFields();
                        for(Field profileField:profileFields){
                            if(profileField.getName().contains("ip")){
                                profileField.setAccessible(true);
                                String profileIp = (String) profileField.get(profile);
                                if(!TextUtils.isEmpty(profileIp)){
                                    ip = profileIp;
                                    break;
                                }
                            }
                        }
                        // Only the first HotspotProfile field is inspected, whether or not an
                        // address was found in it.
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("getApIp : " + e.toString());
            }
        }
        return ip;
    }

    /**
     * Called synchronously from dispatchConnectionChanged with the new values; type is a
     * ConnectivityManager type, or -1 when nothing is connected.
     */
    public interface ConnectionListener{
        void onConnectionChanged(boolean isConnected, int type, String ssid, String ip);
    }
    /**
     * Called synchronously from dispatchApChanged; apIp is null when the hotspot is disabled.
     */
    public interface ApStateListener{
        void onApStateChanged(boolean enabled, String apSSid,String apIp);
    }
}
