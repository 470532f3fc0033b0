/*
 * Tracks the device's network connection and Wi-Fi hotspot state in one process-wide instance,
 * caching the connected flag, network type, network name and IPv4 address, plus the hotspot's
 * enabled flag, name and address. init must run first: it takes a connection snapshot with
 * UpdateNetwork and then registers a receiver, and destroy unregisters that receiver. Connectivity
 * broadcasts rerun UpdateNetwork, and hotspot broadcasts read the hotspot configuration by
 * reflection. Both paths end in a report method that updates the cache and notifies listeners only
 * when a value differs, so repeated broadcasts with the same values produce no callbacks.
 */
package com.obtazo.swiftlink.mirror.util;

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

import androidx.core.app.ActivityCompat;

import com.obtazo.lib.dlna.util.CommonUtil;
import com.obtazo.swiftlink.mirror.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class NetworkUtil {
    private Logger mLogger = Logger.getLogger(getClass());
    /**
     * Volatile so the double-checked lock in getInstance never hands another thread a reference to
     * a half-built instance.
     */
    private static volatile NetworkUtil sInstance;
    /**
     * Listener sets are copy-on-write, so a listener may register or unregister while a
     * notification loop is iterating over a snapshot.
     */
    private final CopyOnWriteArraySet<OnConnectivityChangedListener> mConnectivityChangedListeners = new CopyOnWriteArraySet<>();
    private AtomicBoolean mIsConnected = new AtomicBoolean(false);
    private AtomicReference<String> mIp = new AtomicReference<>(null);
    /**
     * -1 stands for "no active connected network", the same value UpdateNetwork reports when
     * disconnected.
     */
    private AtomicInteger mType = new AtomicInteger(-1);
    private AtomicReference<String> mSSID = new AtomicReference<>(null);

    private final CopyOnWriteArraySet<OnApChangedListener> mApChangedListeners = new CopyOnWriteArraySet<>();
    /**
     * These hotspot fields change only through the receiver's hotspot branch, so they keep these
     * initial values until such a broadcast arrives.
     */
    private AtomicBoolean mIsApEnabled = new AtomicBoolean(false);
    private AtomicReference<String> mApSSID = new AtomicReference<>(null);
    private AtomicReference<String> mApIp = new AtomicReference<>(null);

    /**
     * Both managers are null until the first UpdateNetwork call, which reassigns them each time;
     * getApEnabled, refreshSSID and the receiver's hotspot branch dereference mWifiManager.
     */
    private WifiManager mWifiManager;
    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    /**
     * wifi热点开启的状态：13表示开启
     */
    public static final int WIFI_AP_STATE_ENABLED = 13;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building an instance.
     */
    public static NetworkUtil getInstance() {
        if (sInstance == null) {
            synchronized (NetworkUtil.class) {
                if (sInstance == null) {
                    sInstance = new NetworkUtil();
                }
            }
        }
        return sInstance;
    }

    private NetworkUtil() {
        mLogger.info("new one");
    }

    /**
     * The placeholder names set here last only until the first report that differs: a disconnected
     * snapshot reports a null name, which replaces the placeholder. The first snapshot is taken
     * before the receiver is registered, so the cache is filled before any broadcast is handled.
     */
    public void init(Context context) {
        mLogger.info("init");
        mContext = context;
        mSSID.set(context.getString(R.string.no_wifi));
        mApSSID.set(context.getString(R.string.no_hotspot));
        UpdateNetwork(context);

        mLogger.info("registerReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);

        mLogger.info("init END");
    }

    /**
     * Depends on init having stored mContext. It does not clear mContext, so getIsDead still
     * returns false afterwards.
     */
    public void destroy(){
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            mLogger.info("BroadcastReceiver action:"+action);
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                UpdateNetwork(context);
            } else if("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // When the extra is missing the default 11 is used; any value other than
                // WIFI_AP_STATE_ENABLED counts as disabled.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 11);
                boolean isAPEnabled = state == WIFI_AP_STATE_ENABLED;
                String apName = null;
                String apIp = null;
                if (isAPEnabled){
                    //热点已开启
                    WifiConfiguration config = null;
                    try{
                        // getDeclaredMethod finds only methods declared on the runtime class
                        // itself. If the call fails or returns null, the name falls back to the
                        // unknown-hotspot label and config stays null, so getApIp returns its
                        // default address.
                        config = (WifiConfiguration) mWifiManager.getClass().getDeclaredMethod("getWifiApConfiguration").invoke(mWifiManager);
                        apName = config.SSID;
                    }catch (Exception e) {
                        mLogger.error("mBroadcastReceiver: "+e.toString());
                        apName = mContext.getString(R.string.unknown_hotspot);
                    }
                    apIp = getApIp(config);
                } else {
                    //热点已关闭
                    apName = mContext.getString(R.string.no_hotspot);

                }
                reportApStatusChanged(isAPEnabled, apName, apIp);

            }
        }
    };

    /**
     * The locals start as the disconnected snapshot (false, -1, null, null) and are reported
     * unchanged when there is no connected active network. Everything sits inside one try, so any
     * failure skips the report and leaves the cache as it was.
     */
    public void UpdateNetwork(Context context) {
        mLogger.info("updateNetwork");
        boolean isConnected = false;
        int networkType = -1;
        String ssid = null;
        String ip = null;


        try {
            // Lets this public method run before init, since later label lookups read mContext.
            if (mContext == null) {
                mContext = context;
                mLogger.warn("empty again");
            }
            // The managers are fetched again from the application context on every call, not
            // cached from init.
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            mLogger.info("NetworkInfo " + info);

            if (info != null && info.isConnected()) {
                isConnected = true;
                networkType = info.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    mLogger.info("WifiInfo " + wifiInfo);
                    // This text may be empty, link-local or zero-prefixed; the check after the
                    // branch replaces such values.
                    ip = CommonUtil.ipIntToString(wifiInfo.getIpAddress());
                    try {
                        // The name is resolved in stages: WifiInfo's SSID, then the NetworkInfo
                        // extra info if that is empty or a placeholder, then surrounding quotes
                        // are stripped, then the configured network with a matching id is looked
                        // up. For example, "\"Home\"" becomes "Home".
                        ssid = wifiInfo.getSSID();
                        boolean isUnknown = TextUtils.isEmpty(ssid) || ssid.contains("<unknown ssid>");
                        if (isUnknown) {
                            ssid = info.getExtraInfo();
                        }
                        isUnknown = TextUtils.isEmpty(ssid);
                        if (!isUnknown && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                            ssid = ssid.substring(1, ssid.length() - 1);
                        }

                        isUnknown = (TextUtils.isEmpty(ssid) || "<unknown ssid>".equalsIgnoreCase(ssid.trim()));
                        if (isUnknown) {
                            // Since this is the singleton, getInstance().mContext is this
                            // instance's mContext. The lookup may return its quoted configured
                            // SSID or the "<unknown ssid>" placeholder, and the quotes are removed
                            // either way.
                            ssid = getSSIDByNetworkId(getInstance().mContext).replace("\"", "");
                        }
                    } catch (Exception e) {
                        mLogger.error("updateNetwork : " + e.toString());
                    }
                    boolean isUnknown = (TextUtils.isEmpty(ssid) || "<unknown ssid>".equalsIgnoreCase(ssid.trim()));
                    if (isUnknown) {
                        // Any name still unresolved becomes the unknown-Wi-Fi label, so the
                        // type-name fallback below normally has nothing to do on this branch.
                        ssid = mContext.getString(R.string.unknown_wifi);
                    }
                    mLogger.info("get from wifiInfo ssid:"+ssid+" ip:"+ip);
                }else{
                    //没有在使用wifi，可能是开启了wifi热点
                    try {
                        // Unlike the receiver, this uses getMethod, which also finds inherited
                        // public methods, and it uses the given context rather than the
                        // application context. On failure ssid and ip stay null.
                        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        Method method = manager.getClass().getMethod("getWifiApConfiguration");
                        method.setAccessible(true);
                        WifiConfiguration configuration = (WifiConfiguration) method.invoke(manager);

                        ssid = configuration.SSID;
                        ip = getApIp(configuration);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String typeName = info.getTypeName();
                String ipAddress = getIpAddress();
                mLogger.info("get from networkInfo again ssid:"+typeName+" ip:"+ipAddress);
                if (ip == null || ip.length() == 0 || ip.startsWith("169.254") || ip.startsWith("0.0.")) {
                    ip = ipAddress;
                }
                // Fall back to the network type name when no usable SSID was found
                boolean noSsid = TextUtils.isEmpty(ssid) || "<unknown ssid>".equalsIgnoreCase(ssid.trim());
                // For example, a mobile connection with no readable hotspot configuration has a
                // null name, so it reports the type name, such as "MOBILE".
                if (noSsid && !TextUtils.isEmpty(typeName) && !"<unknown ssid>".equalsIgnoreCase(typeName.trim())) {
                    ssid = typeName;
                }
            }

            mLogger.info("ssid " + ssid+"  ip:"+ip);

            // The report is dropped if all four values match the cache.
            reportConnectivityChanged(isConnected, networkType, ssid,
                    ip);
        } catch (Exception e) {
            mLogger.error("Exception" + e);
        }

        mLogger.info("updateNetwork END");

    }

    /**
     * Returns the "<unknown ssid>" sentinel when there is no WifiManager, when fine-location
     * permission is not granted, when no configured network matches the current id, or on any
     * exception, and callers treat that sentinel as unknown. The network id is read before the
     * permission check.
     */
    private String getSSIDByNetworkId(Context context) {
        String name = "<unknown ssid>";
        if (mWifiManager != null) {
            try {
                int networkId = mWifiManager.getConnectionInfo().getNetworkId();
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return name;
                }
                Iterator<WifiConfiguration> iterator = mWifiManager.getConfiguredNetworks().iterator();
                while (iterator.hasNext()) {
                    WifiConfiguration wifiConfiguration = iterator.next();
                    if (wifiConfiguration.networkId == networkId) {
                        name = wifiConfiguration.SSID;
                        break;
                    }
                }
            } catch (Exception e) {
                mLogger.error("getSSIDByNetworkId : "+e.toString());
            }
        }
        return name;
    }

    /**
     * Returns the first non-wildcard, non-loopback IPv4 address in enumeration order, with no
     * preference between interfaces. IPv6 addresses are skipped, and null is returned when nothing
     * matches or on error.
     */
    private String getIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isAnyLocalAddress() && !inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            mLogger.error("getIpAddress : "+e.toString());
        }
        return null;
    }

    /**
     * Scans only the first declared field whose name contains "HotspotProfile", because of the
     * break. Inside it, the first non-empty String field whose name contains lowercase "ip" wins.
     * A null config, no match, a null profile, a non-String field or any reflection error all
     * yield the fixed default address.
     */
    private String getApIp(WifiConfiguration configuration) {
        String defaultIp = "192.168.43.1";
        if((configuration == null)){
            return defaultIp;
        }
        try {
            Field[] fields = configuration.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (field.getName().contains("HotspotProfile")) {
                    field.setAccessible(true);
                    Object profile = field.get(configuration);
                    Field[] profileFields = profile.getClass().getDeclaredFields();
                    for (Field profileField : profileFields) {
                        if (profileField.getName().contains("ip")) {

                            profileField.setAccessible(true);
                            String ip = (String) profileField.get(profile);
                            if (!TextUtils.isEmpty(ip)) {
                                return ip;
                            }
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            mLogger.error("getApIp : "+e.toString());
        }
        return defaultIp;
    }


    /**
     * Queries the live hotspot state by reflection instead of the cached flag. It returns false on
     * any failure, including a null mWifiManager before the first UpdateNetwork.
     */
    public boolean getApEnabled(){
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApState");
            int wifiState = (int) method.invoke(mWifiManager);
            mLogger.info("getApEnabled : "+wifiState);
            if(wifiState == WIFI_AP_STATE_ENABLED){
                return true;
            }
        } catch (Exception e) {
            mLogger.error("getApEnabled :"+e);
        }
        return false;
    }

    public interface OnConnectivityChangedListener {
        void onConnectivityChanged(boolean isConnected, int type, String ssid, String ip);
    }

    /**
     * Set semantics mean registering the same listener twice keeps one entry. With
     * notifyImmediately the cached snapshot is delivered synchronously on the caller's thread.
     */
    public void registerOnConnectivityChangedListener(OnConnectivityChangedListener listener,
                                                      boolean notifyImmediately) {
        if (listener != null) {
            mConnectivityChangedListeners.add(listener);
            if (notifyImmediately) {
                listener.onConnectivityChanged(
                        isConnected(), getType(), getSSID(), getIp());
            }
        }
    }

    public void unregisterOnConnectivityChangedListener(OnConnectivityChangedListener listener) {
        if (listener != null) {
            mConnectivityChangedListeners.remove(listener);
        }
    }

    /**
     * Re-reads only the name while the cache says Wi-Fi and keeps the cached connection flag, type
     * and address. Unlike UpdateNetwork it has no extra-info or configured-network fallback and
     * goes straight to the unknown label. An unchanged name notifies nobody.
     */
    public void refreshSSID() {
        if (isWiFi()) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            String ssid = null;
            try {
                String wifiSsid = wifiInfo.getSSID();
                boolean isUnknown = TextUtils.isEmpty(wifiSsid) || wifiSsid.contains("<unknown ssid>");
                if (!isUnknown) {
                    ssid = wifiSsid;
                }
                isUnknown = TextUtils.isEmpty(ssid);
                if (!isUnknown && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            } catch (Exception e) {
                mLogger.error("refreshSSID: "+e.toString());
            }
            boolean isUnknown = TextUtils.isEmpty(ssid);
            if (isUnknown) {
                ssid = mContext.getString(R.string.unknown_wifi);
            }
            reportConnectivityChanged(isConnected(), getType(), ssid, getIp());
        }
    }

    public boolean isConnected() {
        return mIsConnected.get();
    }

    public int getType() {
        return mType.get();
    }

    /**
     * True only for a connected Ethernet or Wi-Fi type; each value is read from its atomic again
     * for the result.
     */
    public boolean isLAN() {
        boolean isConnected = isConnected();
        int type = getType();
        mLogger.info("isLAN  isConnected:"+isConnected+"  type:"+type);
        return isConnected()
                && (getType() == ConnectivityManager.TYPE_ETHERNET
                || getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Uses the cache first and forces UpdateNetwork only when neither LAN nor hotspot is reported.
     * The refresh can change only the LAN result, because the hotspot flag moves only on
     * broadcasts. A mobile-only connection returns false.
     */
    public boolean getNetworkIsAvailable(Context context) {
        boolean isLAN = isLAN();
        boolean isApEnable = isApEnabled();
        mLogger.info("isLAN:" + isLAN);
        mLogger.info("isApEnable:" + isApEnable);
        if(!isLAN && !isApEnable){
            UpdateNetwork(context);
            isLAN = isLAN();
            isApEnable = isApEnabled();
            mLogger.info("isLAN:"+isLAN);
            mLogger.info("isApEnable:"+isApEnable);
            if(!isLAN && !isApEnable){
                return false;
            }else{
                return true;
            }
        }else{
            return true;
        }
    }

    public boolean isWiFi() {
        return isConnected()
                && getType() == ConnectivityManager.TYPE_WIFI;
    }

    public String getIp() {
        return mIp.get();
    }

    public String getSSID() {
        return mSSID.get();
    }


    /*热点切断*/

    public interface OnApChangedListener {
        void onApStatusChanged(boolean isEnabled, String ssid, String ip);
    }

    public void registerOnApChangedListener(OnApChangedListener listener,
                                                      boolean notifyImmediately) {
        if (listener != null) {
            mApChangedListeners.add(listener);
            if (notifyImmediately) {
                listener.onApStatusChanged(
                        isApEnabled(), getApSSID(), getApIp());
            }
        }
    }

    public void unregisterOnApChangedListener(OnApChangedListener listener) {
        if (listener != null) {
            mApChangedListeners.remove(listener);
        }
    }

    public boolean isApEnabled() {
        boolean state = mIsApEnabled.get();
        mLogger.info("   isApEnabled:"+state);
        return state;
    }

    public String getApSSID() {
        return mApSSID.get();
    }

    public String getApIp() {
        return mApIp.get();
    }

    /**
     * True only while no context has been stored by init or UpdateNetwork.
     */
    public boolean getIsDead(){
        return mContext == null;
    }

    /**
     * All four fields are compared, with TextUtils.equals treating two nulls as equal. If only the
     * address changes, all four are rewritten and every listener receives the full snapshot on the
     * calling thread, which for broadcasts is the receiver's thread. The four sets are separate,
     * so a concurrent reader may see a mix of old and new values.
     */
    private void reportConnectivityChanged(boolean isConnected, int type, String ssid, String ip) {
        boolean changed = (mIsConnected.get() != isConnected)
                || (mType.get() != type)
                || !TextUtils.equals(mSSID.get(), ssid)
                || !TextUtils.equals(mIp.get(), ip);
        if (changed) {
            mIsConnected.set(isConnected);
            mType.set(type);
            mSSID.set(ssid);
            mIp.set(ip);
            mLogger.debug("Connection changed:" + isConnected
                    + " type:" + type
                    + " ssid:" + ssid
                    + " ip:" + ip);
            for (NetworkUtil.OnConnectivityChangedListener listener : mConnectivityChangedListeners) {
                listener.onConnectivityChanged(isConnected, type, ssid, ip);
            }
        }
    }

    /**
     * Same compare-then-notify rule as the connectivity report, applied to the three hotspot
     * fields.
     */
    private void reportApStatusChanged(boolean isEnabled, String ssid, String ip){
        boolean changed = (mIsApEnabled.get() != isEnabled)
                || !TextUtils.equals(mApSSID.get(), ssid)
                || !TextUtils.equals(mApIp.get(), ip);
        if(changed){
            mIsApEnabled.set(isEnabled);
            mApSSID.set(ssid);
            mApIp.set(ip);
            mLogger.debug("Wi-Fi AP changed:" + isEnabled
                    +" ssid:" + ssid
                    +" ip:" + ip);
            for (NetworkUtil.OnApChangedListener listener : mApChangedListeners) {
                listener.onApStatusChanged(isEnabled, ssid, ip);
            }
        }
    }
}
