/*
 * Tracks the device's current connection and Wi-Fi hotspot state in a process-wide singleton and
 * passes changes to registered listeners and a LiveData flag. init stores the context, takes a
 * first snapshot through updateNetwork and registers a receiver for connectivity and hotspot
 * broadcasts. The receiver either re-runs updateNetwork or builds the hotspot state itself.
 * updateNetwork gathers the connected flag, type, SSID and IP on the calling thread, then starts a
 * thread that calls notifyConnectionChanged only if no newer update has been numbered since. Both
 * notify methods store values in the atomic fields the getters read, and they notify only when
 * some value differs from what is stored.
 */
package app.util;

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
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import app.net.IpAddress;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.service.model.NetworkUpdateInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class NetworkMonitor {
    private Logger mLogger = Logger.getLogger("NetworkUtil");
    private Context mContext;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private final CopyOnWriteArraySet<ConnectivityListener> mConnectivityListeners = new CopyOnWriteArraySet<>();
    private AtomicBoolean mConnected = new AtomicBoolean(false);//当前是否正常连接
    private AtomicReference<String> mConnectedIp = new AtomicReference<>(null);//当前连接IP
    private AtomicInteger mConnectionType = new AtomicInteger(-1);//当前连接类型
    private AtomicReference<String> mConnectedSsid = new AtomicReference<>(null);//当前连接SSID
    /**
     * Numbers each update that reaches the notify step; a notifier thread runs only if its
     * captured number still equals this counter, so if update 1's thread starts after update 2 has
     * incremented to 2, update 1's thread returns without notifying.
     */
    private final AtomicLong mNotifySeq = new AtomicLong(0);

    private final CopyOnWriteArraySet<ApStateListener> mApListeners = new CopyOnWriteArraySet<>();
    private AtomicBoolean mApEnabled = new AtomicBoolean(false);//AP是否开启
    private AtomicReference<String> mApSsid = new AtomicReference<>(null);//AP SSID
    private AtomicReference<String> mApIp = new AtomicReference<>(null);//AP IP

    /**
     * Posted TRUE on every stored connection or hotspot change; the value carries no state, so
     * observers read the getters for details.
     */
    public MutableLiveData<Boolean> mStateLiveData = new MutableLiveData<>();

    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile NetworkMonitor sInstance;

    /**
     * Invoked on an updateNetwork notifier thread while it holds the monitor lock, and on the
     * caller's thread when it is added with notifyIfRunning.
     */
    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected, int type, String ssid, String ip);
    }

    /**
     * Invoked on the thread that delivers the broadcast, and on the caller's thread when it is
     * added with notifyIfRunning.
     */
    public interface ApStateListener {
        void onApChanged(boolean enabled, String ssid, String ip);
    }

    /**
     * Registered in init for exactly the two actions tested below.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            mLogger.info("BroadcastReceiver action:" + action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                updateNetwork(context);
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // A missing extra falls back to 11, which is not 13, so the hotspot is then
                // treated as disabled.
                int apState = intent.getIntExtra("wifi_state", 11);//获得WiFi AP的状态
                // 13: AP enabled
                boolean apEnabled = apState == 13;
                String apSsid = null;
                String apIp = null;
                if (apEnabled) {
                    WifiConfiguration apConfig = null;
                    try {
                        // Hidden WifiManager method reached by reflection; if it fails, apConfig
                        // stays null and findApIp returns its default address.
                        apConfig = (WifiConfiguration) mWifiManager.getClass().getDeclaredMethod("getWifiApConfiguration").invoke(mWifiManager);
                        apSsid = apConfig.SSID;
                    } catch (Exception e) {
                        mLogger.error("mBroadcastReceiver: " + e.toString());
                        apSsid = mContext.getString(R.string.ni_please_close_and_reopen_ap);
                    }
                    apIp = findApIp(apConfig);
                } else {
                    apSsid = mContext.getString(R.string.ap_not_started);
                }
                apSsid = mContext.getString(R.string.wifi_hotspot);
                // Unlike connectivity updates, hotspot state is stored and listeners are called
                // here on the receiver's own thread.
                notifyApChanged(apEnabled, apSsid, apIp);
            }
        }
    };

    /**
     * Returns true at once if the cached state shows Wi-Fi, Ethernet or an enabled hotspot.
     * Otherwise it refreshes once and checks again. The cache is written on the thread that
     * updateNetwork starts, so the second check reads the active network directly. The hotspot flag is not
     * refreshed here at all.
     */
    public boolean ensureNetworkAvailable(Context ctx) {
        boolean isLAN = isLanConnected();
        boolean isApEnable = isApEnabled();
        mLogger.info("isLAN:" + isLAN);
        mLogger.info("isApEnable:" + isApEnable);
        if (isLAN || isApEnable) {
            return true;
        }
        updateNetwork(ctx);
        NetworkInfo activeInfo = mConnectivityManager == null ? null : mConnectivityManager.getActiveNetworkInfo();
        isLAN = activeInfo != null && activeInfo.isConnected()
                && (activeInfo.getType() == ConnectivityManager.TYPE_WIFI || activeInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
        isApEnable = isApEnabled();
        mLogger.info("isLAN:" + isLAN);
        mLogger.info("isApEnable:" + isApEnable);
        if (isLAN || isApEnable) {
            return true;
        }
        return false;
    }

    /**
     * Maps the active network to a code: 24, 5 or 6 for a Wi-Fi band, -2 for Ethernet, -1 for
     * every other case. It relies on mWifiManager set by updateNetwork, so Wi-Fi yields -1 until
     * updateNetwork has run.
     */
    public int getWifiBand() {
        Context context = MirrorApplication.getInstance().getApplicationContext();
        if (context == null) {
            return -1; // 未知/异常
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return -1;
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return -1; // 没有联网
        }

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (capabilities == null) {
            return -1;
        }

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            WifiManager wifiManager = mWifiManager;
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    // Frequency bounds in MHz: 2437 gives 24, 5180 gives 5, 5955 gives 6, while
                    // 5910 lies between the ranges and gives -1.
                    int freq = info.getFrequency(); // MHz
                    if (freq >= 2400 && freq <= 2500) {
                        return 24; // 2.4GHz
                    } else if (freq >= 4900 && freq <= 5900) {
                        return 5;  // 5GHz
                    } else if (freq >= 5925 && freq <= 7125) {
                        return 6;  // 6GHz
                    }
                }
            }
            return -1; // Wi-Fi 但获取不到频段
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return -2; // 以太网
        } else {
            return -1; // 有网络但不是 Wi-Fi 或以太网
        }
    }

    /**
     * Record of the latest updateNetwork run that got past its service lookups; null until then.
     */
    public NetworkUpdateInfo getLastUpdateInfo() {
        return mLastUpdateInfo;
    }

    /**
     * Returns the live list itself, holding at most 30 records of updates that lacked an SSID or
     * IP, oldest first.
     */
    public List getUpdateHistory() {
        return mUpdateHistory;
    }

    /**
     * Context and system managers stay null until init or updateNetwork supplies a context.
     */
    private NetworkMonitor() {
        mLogger.info("new one");
    }

    public static NetworkMonitor getInstance() {
        if (sInstance == null) {
            synchronized (NetworkMonitor.class) {
                if (sInstance == null) {
                    sInstance = new NetworkMonitor();
                }
            }
        }
        return sInstance;
    }

    public void init(Context ctx) {
        mLogger.info("init");
        mContext = ctx;

        // Placeholders are stored before the first update; a disconnected result (false, -1, null,
        // null) differs from the stored SSID, so listeners fire once and the placeholder is
        // replaced by null.
        mConnectedSsid.set(mContext.getString(R.string.not_connected_wifi));
        mApSsid.set(mContext.getString(R.string.ap_not_started));
        updateNetwork(ctx);

        mLogger.info("registerReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        mContext.registerReceiver(mReceiver, intentFilter);
        mLogger.info("init END");
    }

    /**
     * Exceptions are swallowed, including calls before init (null context) or for a receiver not
     * registered.
     */
    public void unregister(){
        try{
            mContext.unregisterReceiver(mReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    List<NetworkUpdateInfo> mUpdateHistory = new CopyOnWriteArrayList<>();
    NetworkUpdateInfo mLastUpdateInfo = null;

    /**
     * Managers are re-fetched from the application context on every call, and NetworkInfo decides
     * the path: Wi-Fi reads WifiInfo with several SSID fallbacks, mobile starts with empty
     * strings, any other connected type reads the hotspot configuration by reflection. An
     * exception outside the inner catches ends the update with no history record and no
     * notification.
     */
    public void updateNetwork(Context ctx) {
        NetworkUpdateInfo updateInfo = new NetworkUpdateInfo();
        updateInfo.startUpdateTime = System.currentTimeMillis();
        mLogger.info("updateNetwork");
        boolean connected = false;
        String ssid = null;
        String ip = null;
        int type = -1;
        try {
            // Fills the context when updateNetwork runs before init, since later getString calls
            // need it.
            if (mContext == null) {
                mContext = ctx;
                mLogger.warn("empty again");
            }
            mWifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mConnectivityManager = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            mLogger.info("NetworkInfo " + info);

            if (info != null && info.isConnected()) {
                updateInfo.isSuccessConnect = true;
                type = info.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    mLogger.info("WifiInfo " + wifiInfo);
                    ip = IpAddress.intToIp(wifiInfo.getIpAddress()); // 192.168.1.111
                    try {
                        ssid = wifiInfo.getSSID();
                        // SSID fallbacks in order: the NetworkInfo extra info, quote stripping,
                        // then the configured network matching the current network id.
                        if (TextUtils.isEmpty(ssid) || ssid.contains("<unknown ssid>")) {
                            ssid = info.getExtraInfo();
                        }
                        // Wi-Fi SSIDs arrive wrapped in double quotes, so "\"Office\"" becomes
                        // Office.
                        if (!TextUtils.isEmpty(ssid) && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                            ssid = ssid.substring(1, ssid.length() - 1);
                        }
                        if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equalsIgnoreCase(ssid.trim())) {
                            // getCurrentSsid returns either the unknown marker or the stored SSID
                            // with its quotes, which are removed here.
                            ssid = getCurrentSsid(NetworkMonitor.getInstance().mContext).replace("\"", "");
                        }
                    } catch (Exception e) {
                        mLogger.error("updateNetwork : " + e.toString());
                    }
                    // A Wi-Fi SSID that is still empty or unknown is replaced by the localized
                    // unknown-network text.
                    if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equalsIgnoreCase(ssid.trim())) {
                        ssid = mContext.getString(R.string.unknown_wifi);
                    }
                    mLogger.info("get from wifiInfo ssid:" + ssid + " ip:" + ip);
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    ssid = "";
                    ip = "";
                } else {
                    // Any other connected type, such as Ethernet, reads SSID and IP from the
                    // hotspot configuration; failures leave both null for the fallbacks below.
                    try {
                        WifiManager wifimanager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                        Method wifiApConfiguration = wifimanager.getClass().getMethod("getWifiApConfiguration");
                        wifiApConfiguration.setAccessible(true);
                        WifiConfiguration config = (WifiConfiguration) wifiApConfiguration.invoke(wifimanager);
                        ssid = config.SSID;
                        ip = findApIp(config);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String typeName = info.getTypeName();
                String localIp = getLocalIpv4Address();
                mLogger.info("get from networkInfo again ssid:" + typeName + " ip:" + localIp);
                // 无效或链路本地地址时改用本机IPv4地址
                if (ip == null || ip.length() == 0 || ip.startsWith("169.254") || ip.startsWith("0.0.")) {
                    ip = localIp;
                }
                // An SSID still missing takes the type name, so a mobile connection reports the
                // type name "MOBILE" instead of an empty string.
                if ((TextUtils.isEmpty(ssid) || "<unknown ssid>".equalsIgnoreCase(ssid.trim()))
                        && !TextUtils.isEmpty(typeName) && !"<unknown ssid>".equalsIgnoreCase(typeName.trim())) {
                    ssid = typeName;
                }
                connected = true;
            } else {
                if (info == null) {
                    updateInfo.comment = "networkInfo is null;";
                } else {
                    updateInfo.comment = "not connected;";
                }
                updateInfo.isSuccessConnect = false;
            }
            mLogger.info("ssid " + ssid + "  ip:" + ip);
            updateInfo.endUpdateTime = System.currentTimeMillis();
            updateInfo.comment = updateInfo.comment + "ssid: [" + ssid + "],ip: [" + ip + "];";
            // 只记录未取到SSID或IP的更新
            if (ssid == null || ip == null || ssid.isEmpty() || ip.isEmpty()) {
                mUpdateHistory.add(updateInfo);
                if (mUpdateHistory.size() > 30) {
                    mUpdateHistory.remove(0);
                }
            }
            mLastUpdateInfo = updateInfo;
            int finalType = type;
            String finalSsid = ssid;
            String finalIp = ip;
            boolean isConnected = connected;
            // Incremented before the thread starts, so the thread can tell whether a later update
            // has been numbered after it.
            final long seq = mNotifySeq.incrementAndGet();
            // Listener callbacks run off the caller's thread, which for broadcasts is the main
            // thread. Each update starts its own thread; a thread whose update has been superseded
            // by a newer one skips notifying.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Locking the instance makes the sequence check and the state writes one
                        // step, so two notifier threads cannot interleave their stores.
                        synchronized (NetworkMonitor.this) {
                            if (seq != mNotifySeq.get()) {
                                return;
                            }
                            notifyConnectionChanged(isConnected, finalType, finalSsid, finalIp);
                        }
                    } catch (Exception e) {
                        mLogger.error("restartSearch exception:" + e.toString());
                    }
                }
            }).start();

        } catch (Exception e) {
            mLogger.error("Exception" + e);
        }
        mLogger.info("updateNetwork END");
    }

    /**
     * Returns the unknown marker when no manager exists, fine location is not granted or no
     * configured network matches; otherwise the quoted SSID of the configured network with the
     * current network id.
     */
    private String getCurrentSsid(Context context) {
        String ssid = "<unknown ssid>";
        if (mWifiManager == null) {
            return ssid;
        }
        try {
            int networkId = mWifiManager.getConnectionInfo().getNetworkId();
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return ssid;
            }
            for (WifiConfiguration ns : mWifiManager.getConfiguredNetworks()) {
                if (ns.networkId != networkId) {
                    continue;
                }
                ssid = ns.SSID;
                break;
            }
        } catch (Exception e) {
            mLogger.error("getSSIDByNetworkId : " + e.toString());
        }
        return ssid;
    }


    /**
     * Returns the default address for a null config, a config without a field named like
     * HotspotProfile, or any reflection failure. Otherwise it returns the first non-empty String
     * field of that profile whose name contains "ip".
     */
    private String findApIp(WifiConfiguration config) {
        String ip = "192.168.43.1";
        if (null == config) {
            return ip;
        }
        try {
            Field[] fields = config.getClass().getDeclaredFields();
            Field profileField = null;
            for (Field f : fields) {
                if (f.getName().contains("HotspotProfile")) {
                    profileField = f;
                    break;
                }
            }
            if (null != profileField) {
                profileField.setAccessible(true);
                Object profile = profileField.get(config);
                Field[] profileFields = profile.getClass().getDeclaredFields();
                for (Field f : profileFields) {
                    // Matches on substring, so several fields can match; a non-String match throws
                    // ClassCastException, which the catch below turns into the default address.
                    if (f.getName().contains("ip")) {
                        f.setAccessible(true);
                        String ipStr = (String) f.get(profile);
                        if (!TextUtils.isEmpty(ipStr)) {
                            return ipStr;
                        }
                    }
                }
            }
        } catch (Exception e) {
            mLogger.error("getApIp : " + e.toString());
        }
        return ip;
    }

    /**
     * Does nothing when all four values equal the stored ones. Listeners run in turn on the
     * notifier thread; an exception from one skips the rest and is logged by the thread's catch.
     */
    private void notifyConnectionChanged(boolean connected, int type, String ssid, String ip) {
        if (mConnected.get() == connected && mConnectionType.get() == type
                && TextUtils.equals(mConnectedSsid.get(), ssid) && TextUtils.equals(mConnectedIp.get(), ip)) {
            return;
        }
        mConnected.set(connected);
        mConnectionType.set(type);
        mConnectedSsid.set(ssid);
        mConnectedIp.set(ip);
        mStateLiveData.postValue(Boolean.TRUE);
        mLogger.debug("Connection changed:" + connected + " type:" + type + " ssid:" + ssid + " ip:" + ip);
        for (ConnectivityListener listener : mConnectivityListeners) {
            listener.onConnectivityChanged(connected, type, ssid, ip);
        }
    }

    /**
     * Same deduplication as notifyConnectionChanged, but it runs without the monitor lock.
     */
    private void notifyApChanged(boolean enabled, String ssid, String ip) {
        if (mApEnabled.get() == enabled && TextUtils.equals(mApSsid.get(), ssid) && TextUtils.equals(mApIp.get(), ip)) {
            return;
        }
        mApEnabled.set(enabled);
        mApSsid.set(ssid);
        mApIp.set(ip);
        mStateLiveData.postValue(Boolean.TRUE);
        mLogger.debug("Wi-Fi AP changed:" + enabled + " ssid:" + ssid + " ip:" + ip);
        for (ApStateListener listener : mApListeners) {
            listener.onApChanged(enabled, ssid, ip);
        }
    }

    /**
     * 判断AP当前是否处于开启状态
     */
    public boolean isHotspotActive() {
        // Asks the system directly instead of the cached flag; it returns false on any failure,
        // including a null mWifiManager before the first updateNetwork.
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApState");
            int state = (Integer) method.invoke(mWifiManager);
            mLogger.info("getApEnabled : " + state);
            if (state == 13) {
                return true;
            }
        } catch (Exception e) {
            mLogger.error("getApEnabled :" + e);
        }
        return false;
    }

    public String getApIp() {
        return mApIp.get();
    }

    public String getApSsid() {
        return mApSsid.get();
    }

    public String getConnectedIp() {
        return mConnectedIp.get();
    }

    public boolean isConnected() {
        return mConnected.get();
    }

    /**
     * True until init or updateNetwork has stored a context.
     */
    public boolean isUninitialized() {
        return mContext == null;
    }

    public int getConnectionType() {
        return mConnectionType.get();
    }

    public String getConnectedSsid() {
        return mConnectedSsid.get();
    }

    /**
     * Cached flag, initially false and changed only by the hotspot broadcast.
     */
    public boolean isApEnabled() {
        boolean enabled = mApEnabled.get();
        mLogger.info("   isApEnabled:" + enabled);
        return enabled;
    }

    public boolean isWifiConnected() {
        return isConnected() && getConnectionType() == ConnectivityManager.TYPE_WIFI;
    }


    /**
     * Reads the cached state, so it lags until the notifier thread of the latest update has run.
     */
    public boolean isLanConnected() {
        boolean isConnected = isConnected();
        int connectionType = getConnectionType();
        mLogger.info("isLAN  isConnected:" + isConnected + "  type:" + connectionType);
        return isConnected() && (getConnectionType() == ConnectivityManager.TYPE_WIFI || getConnectionType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Set semantics ignore a repeat registration; with notifyIfRunning the cached state is
     * delivered at once on the caller's thread, even before any update has run.
     */
    public void addConnectivityListener(ConnectivityListener listener, boolean notifyIfRunning) {
        if (listener == null) {
            return;
        }
        mConnectivityListeners.add(listener);
        if (notifyIfRunning) {
            listener.onConnectivityChanged(isConnected(), getConnectionType(), getConnectedSsid(), getConnectedIp());
        }
    }

    public void removeConnectivityListener(ConnectivityListener listener) {
        if (listener == null) {
            return;
        }
        mConnectivityListeners.remove(listener);
    }

    /**
     * Same registration rules as addConnectivityListener, applied to hotspot state.
     */
    public void addApListener(ApStateListener listener, boolean notifyIfRunning) {
        if (listener == null) {
            return;
        }
        mApListeners.add(listener);
        if (notifyIfRunning) {
            listener.onApChanged(isApEnabled(), getApSsid(), getApIp());
        }
    }

    public void removeApListener(ApStateListener listener) {
        if (listener == null) {
            return;
        }
        mApListeners.remove(listener);
    }


    /**
     * Returns the first non-wildcard, non-loopback IPv4 in interface enumeration order, which can
     * belong to any interface; null when none exists or enumeration fails.
     */
    private String getLocalIpv4Address() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> ipAddressInfo = intf.getInetAddresses(); ipAddressInfo.hasMoreElements(); ) {
                    InetAddress inetAddress = ipAddressInfo.nextElement();
                    if (!inetAddress.isAnyLocalAddress() && !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            mLogger.error("getIpAddress : " + e.toString());
        }
        return null;
    }
}
