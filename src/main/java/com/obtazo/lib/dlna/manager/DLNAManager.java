/*
 * Runs a process-wide singleton that binds to the jUPnP Android service, follows the device's LAN
 * or hotspot IPv4 address, serves local files over an embedded HTTP server and drives remote media
 * renderers. Callers call init with a Context, which registers the network receiver, and then
 * connectService; the ServiceConnection stores the binder in mUpnpService. Every control method
 * checks mUpnpService first and, when it is null, answers IllegalState and starts a rebind.
 * Commands go either as UPnP AVTransport or RenderingControl actions through the control point,
 * or, when an ip is passed, as plain HTTP requests to that device. The shared mTransportState is
 * changed only by reportTransportStateChanged; it gates which commands are accepted and is pushed
 * to listeners, including from GENA events once mirror subscribes.
 */
package com.obtazo.lib.dlna.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import com.obtazo.lib.dlna.dms.HttpUtils;
import com.obtazo.lib.dlna.dms.LocalMediaServer;
import com.obtazo.lib.dlna.entity.DLNAActionCallback;
import com.obtazo.lib.dlna.entity.DLNAError;
import com.obtazo.lib.dlna.entity.SetNextAVTransportURI;
import com.obtazo.lib.dlna.entity.TransportState;
import com.obtazo.lib.dlna.entity.TransportStateListener;
import com.obtazo.lib.dlna.util.CommonUtil;
import com.obtazo.lib.dlna.util.MediaFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.DiscoveryOptions;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.Datatype;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.registry.Registry;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.renderingcontrol.callback.SetMute;
import org.jupnp.support.renderingcontrol.callback.SetVolume;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DLNAManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile DLNAManager sInstance;

    /**
     * Each listener set is guarded by synchronizing on the set itself, and the report methods
     * notify while holding that lock. A listener must therefore not register or unregister from
     * inside its own callback, because the HashSet would change during iteration.
     */
    private final HashSet<OnDLNAConnectStatusChangedListener> mConnectStatusChangedListeners;
    private final HashSet<TransportStateListener> mTransportStateListeners;
    private final HashSet<OnLANStatusChangedListener> mLANStateListeners;

    /**
     * The live GENA subscription for AVTransport events. It is set only when jUPnP reports the
     * subscription established and cleared when it ends, and subscriptService reads it to avoid
     * subscribing twice to the same service.
     */
    private MediaStatusSubscriptionCallback mSubscriptionCallback;

    /**
     * mIsConnecting stays true from bindService until a ServiceConnection callback fires, so
     * repeated connectService calls during that window do nothing.
     */
    private AtomicBoolean mIsConnecting;
    private AtomicBoolean mIsStarted;
    /**
     * Starts at Idle and changes only through reportTransportStateChanged. play and stop need a
     * state other than Idle, pause needs Playing, and seek needs Playing or Stopped, so the order
     * mirror, then play, pause or stop matters.
     */
    private AtomicReference<TransportState> mTransportState;
    /**
     * Local IPv4 address written into media URLs handed to renderers. The receiver rewrites it on
     * every network or hotspot change, and it is null while no usable network is found.
     */
    private AtomicReference<String> mIp;
    private CountDownLatch countDownLatch = new CountDownLatch(1);

    private Logger mLogger;

    private Context mContext;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private AndroidUpnpService mUpnpService;
    /**
     * Created lazily by startHttpServer. mHttpPort is not reset by stopHttpServer, so getHttpPort
     * keeps returning the last port after a stop.
     */
    private LocalMediaServer mHttpServer;
    private int mHttpPort;
    /**
     * Static port found by the HTTP pairing flow. pairDevice resets it to 0 at the start of each
     * call and sets it when the port lookup succeeds; getPairingDevicePort reads it.
     */
    private static int port;

    /**
     * Service types matched with Device.findService. TVS1001 and MIRROR_SCREEN_SERVICE also switch
     * getPortInfo to a different action name.
     */
    public static final ServiceType MIRROR_SCREEN_SERVICE = new UDAServiceType("MirrorScreen");
    public static final ServiceType AV_TRANSPORT_SERVICE = new UDAServiceType("AVTransport");
    public static final ServiceType RENDERING_CONTROL_SERVICE = new UDAServiceType("RenderingControl");
    public static final ServiceType DIGITAL_ALBUM_SERVICE = new UDAServiceType("DigitalAlbum");
    public static final ServiceType FILE_TRANSFER_SERVICE = new UDAServiceType("FileTransfer");
    public static final ServiceType TVS1001 = new UDAServiceType("1001TVs");


    /**
     * Binding callbacks. On connect the binder becomes mUpnpService and listeners hear true; on an
     * unexpected disconnect the reference is dropped, listeners hear false and a new bind starts
     * at once.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mLogger.debug("onServiceConnected");
            mUpnpService = (AndroidUpnpService) service;
            mIsConnecting.set(false);
            reportConnectStatusChanged();
        }

        public void onServiceDisconnected(ComponentName className) {
            mLogger.debug("onServiceDisconnected");
            mUpnpService = null;
            mIsConnecting.set(false);
            reportConnectStatusChanged();
            // mUpnpService is null and mIsConnecting was just cleared, so connectService passes
            // its guard and binds again.
            reconnectToService();
        }
    };

    /**
     * Recomputes mIp from connectivity and hotspot broadcasts, then turns the jUPnP router on when
     * an address exists or off when none does. The LAN and hotspot listeners are told the result.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            mLogger.debug("monitor action:" + action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Cleared first so that a disconnected network, or one that yields no address,
                // leaves mIp null and takes the disable branch below.
                mIp.set(null);
                NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    int type = info.getType();
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                        // WifiInfo returns the address as an int where 0 means none, so only a
                        // non-zero value is converted to dotted text.
                        if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                            mIp.set(CommonUtil.ipIntToString(wifiInfo.getIpAddress()));
                        }
                    } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                        // Ethernet has no WifiInfo, so the first non-loopback IPv4 found by
                        // scanning the interfaces is used.
                        mIp.set(getIpAddress());
                    }

                    // The value named ssid is the network type name and is only logged. The
                    // interface scan that follows acts as a fallback when Wi-Fi reported 0 or the
                    // network type is neither Wi-Fi nor Ethernet.
                    String ssid = info.getTypeName();
                    String ip = getIpAddress();
                    mLogger.info("get from networkInfo again ssid:" + ssid + " ip:" + ip);
                    if (mIp.get() == null && !TextUtils.isEmpty(ip)) {
                        mIp.set(ip);
                    }
                }

                // With an address the router is enabled so discovery and control can run; without
                // one, known remote devices are removed before the router is disabled, so no stale
                // renderers stay in the registry.
                if (mIp.get() != null) {
                    try {
                        if (mUpnpService != null) {
                            mLogger.debug("Enable router:");
                            // Enabling may throw if the service is in a bad state; the error is
                            // only logged, and listeners are still told the LAN is up.
                            mUpnpService.get().getRouter().enable();
                        }
                    } catch (Exception e) {
                        mLogger.error(e.getMessage());
                    }
                    reportLANStatusChanged(true);
                } else {
                    try {
                        if (mUpnpService != null) {
                            mUpnpService.getRegistry().removeAllRemoteDevices();
                            mLogger.debug("Disable router:");
                            mUpnpService.get().getRouter().disable();
                        }
                    } catch (Exception e) {
                        mLogger.error(e.getMessage());
                    }
                    reportLANStatusChanged(false);
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // 13: hotspot enabled, 11: hotspot disabled
                if (intent.getIntExtra("wifi_state", 11) == 13) {
                    // Hotspot branch. A missing wifi_state extra reads as the disabled value, so
                    // such a broadcast falls into the next branch and recomputes the LAN address.
                    WifiConfiguration configuration = null;
                    try {
                        //得到热点配置信息
                        Method method = mWifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
                        //返回的热点配置信息
                        configuration = (WifiConfiguration) method.invoke(mWifiManager);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The hotspot address is taken as the local IP even though the active network
                    // info may report nothing connected.
                    mIp.set(getApIp(configuration));

                    try {
                        if (mUpnpService != null) {
                            // The router is enabled on a new thread because
                            // waitNetworkInterfaceReady can block for about a second while the
                            // hotspot interface gets its address.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        waitNetworkInterfaceReady();
                                        mLogger.debug("Enable router:");
                                        mUpnpService.get().getRouter().enable();
                                    } catch (Exception e) {
                                        mLogger.error(e.getMessage());
                                    }
                                }

                                // Polls the interfaces up to 10 times, sleeping 100 ms between
                                // tries, so the wait is at most about one second. It stops as soon
                                // as any usable interface carries a usable address. It returns
                                // either way, so run still enables the router when nothing was
                                // found, and any exception ends the polling at once.
                                private void waitNetworkInterfaceReady() {
                                    boolean foundUsableAddress = false;
                                    for (int i = 0; i < 10; i++) {
                                        try {
                                            Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
                                            List<NetworkInterface> networkInterfaceList = Collections.list(networkInterfaceEnum);
                                            for (NetworkInterface networkInterface : networkInterfaceList) {
                                                if (!isUsableNetworkInterface(networkInterface)) continue;

                                                Enumeration<InetAddress> inetAddressEnum = networkInterface.getInetAddresses();
                                                List<InetAddress> inetAddressList = Collections.list(inetAddressEnum);
                                                for (InetAddress inetAddress : inetAddressList) {
                                                    if (!isUsableAddress(inetAddress)) continue;

                                                    // Leaves only the address loop; the checks below
                                                    // carry the found flag out through the interface
                                                    // loop and the retry loop.
                                                    foundUsableAddress = true;
                                                    break;
                                                }

                                                if (foundUsableAddress) {
                                                    break;
                                                }
                                            }

                                            if (foundUsableAddress) {
                                                break;
                                            } else {
                                                mLogger.debug("No usable address for router:, wait to  try again");
                                                Thread.sleep(100);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                }

                                // Rejects interfaces that are down, have no addresses, are
                                // loopback, or whose names mark them as virtual or point-to-point.
                                private boolean isUsableNetworkInterface(NetworkInterface networkInterface) {
                                    try {
                                        if (!networkInterface.isUp() || Collections.list(networkInterface.getInetAddresses()).size() == 0) {
                                            return false;
                                        }
                                        // Names are lowercased with Locale.ROOT before matching,
                                        // so an interface named "VMnet1" is rejected just like
                                        // "vmnet1", whatever the device locale.
                                        if (networkInterface.getName().toLowerCase(Locale.ROOT).startsWith("vmnet")) {
                                            return false;
                                        }
                                        if (networkInterface.getDisplayName() != null && networkInterface.getDisplayName().toLowerCase(Locale.ROOT).contains("vmnet")) {
                                            return false;
                                        }
                                        if (networkInterface.getName().toLowerCase(Locale.ROOT).startsWith("vnic")) {
                                            return false;
                                        }
                                        if (networkInterface.getName().toLowerCase(Locale.ROOT).startsWith("vboxnet")) {
                                            return false;
                                        }
                                        if (networkInterface.getName().toLowerCase(Locale.ROOT).contains("virtual")) {
                                            return false;
                                        }
                                        if (networkInterface.getName().toLowerCase(Locale.ROOT).startsWith("ppp")) {
                                            return false;
                                        }
                                        if (networkInterface.isLoopback()) {
                                            return false;
                                        }
                                    } catch (Exception e) {
                                        // An interface whose state cannot be read counts as
                                        // unusable rather than aborting the scan.
                                        return false;
                                    }
                                    return true;
                                }

                                private boolean isUsableAddress(InetAddress address) {
                                    if (!(address instanceof Inet4Address)) {
                                        return false;
                                    }

                                    if (address.isLoopbackAddress()) {
                                        return false;
                                    }
                                    return true;
                                }
                            }).start();
                        }
                    } catch (Exception e) {
                        mLogger.error(e.getMessage());
                    }
                    // Listeners hear the hotspot is open right after the thread starts, before the
                    // router enable has run.
                    reportApStatusChanged(true);
                } else if (intent.getIntExtra("wifi_state", 11) == 11) {
                    // Hotspot turned off: listeners hear that first, then the LAN address is
                    // recomputed from the active network as in the connectivity branch.
                    reportApStatusChanged(false);
                    NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        int type = info.getType();
                        if (type == ConnectivityManager.TYPE_WIFI) {
                            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                            if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
                                mIp.set(CommonUtil.ipIntToString(wifiInfo.getIpAddress()));
                            }
                        } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                            mIp.set(getIpAddress());
                        }
                    }

                    // Unlike the connectivity branch, mIp is not cleared here, so it keeps its
                    // earlier value when no connected Wi-Fi or Ethernet network supplies a new
                    // one.
                    if (mIp.get() != null) {
                        try {
                            if (mUpnpService != null) {
                                mLogger.debug("Enable router:");
                                mUpnpService.get().getRouter().enable();
                            }
                        } catch (Exception e) {
                            mLogger.error(e.getMessage());
                        }
                        reportLANStatusChanged(true);
                    } else {
                        try {
                            if (mUpnpService != null) {
                                mUpnpService.getRegistry().removeAllRemoteDevices();
                                mLogger.debug("Disable router:");
                                mUpnpService.get().getRouter().disable();
                            }
                        } catch (Exception e) {
                            mLogger.error(e.getMessage());
                        }
                        reportLANStatusChanged(false);
                    }
                } else {//WIFI_AP_STATE_FAILED, WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_ENABLING
                    mIp.set(null);
                    try {
                        if (mUpnpService != null) {
                            mUpnpService.getRegistry().removeAllRemoteDevices();
                            mLogger.debug("Disable router:");
                            mUpnpService.get().getRouter().disable();
                        }
                    } catch (Exception e) {
                        mLogger.error(e.getMessage());
                    }
                    reportApStatusChanged(false);
                }
            }
            mLogger.info(mIp.get());
        }

        // Returns the first IPv4 address, in enumeration order, that is neither the wildcard nor
        // loopback. It does not check whether the interface is up. It returns null when there is
        // none or the enumeration throws.
        private String getIpAddress() {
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
                e.printStackTrace();
            }
            return null;
        }
    };

    /**
     * Private so getInstance is the only way in. No Context exists yet, so init must run before
     * any method that uses mContext, the managers or the receiver.
     */
    private DLNAManager() {
        mLogger = Logger.getLogger(getClass());
        mConnectStatusChangedListeners = new HashSet<>();
        mTransportStateListeners = new HashSet<>();
        mLANStateListeners = new HashSet<>();
        mIsConnecting = new AtomicBoolean(false);
        mIsStarted = new AtomicBoolean(false);
        mTransportState = new AtomicReference<>(TransportState.Idle);
        mIp = new AtomicReference<>();
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second check inside the lock stops two threads from each creating one.
     */
    public static DLNAManager getInstance() {
        if (sInstance == null) {
            synchronized (DLNAManager.class) {
                if (sInstance == null) {
                    sInstance = new DLNAManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Both system services come from the application context. The connectivity broadcast is
     * sticky, so registering normally delivers the current state at once and fills mIp before
     * connectService is called.
     */
    public void init(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Only unregisters the receiver. The UPnP service binding and the HTTP server are left as they
     * are; calling it before init or twice throws from the Context.
     */
    public void destroy() {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Starts the service as well as binding it, so it is not tied only to this binding. Both flags
     * are set before bindService so that a second call cannot bind again before onServiceConnected
     * arrives. If starting or binding throws, the flags are reset so a later call can retry.
     */
    public void connectService() {
        mLogger.debug("ConnectRemoteService:" + (mUpnpService == null) + " " + mIsConnecting.get());
        try {
            if (mUpnpService == null && !mIsConnecting.get()) {
                mIsStarted.set(true);
                mIsConnecting.set(true);
                Intent intent = new Intent(mContext, AndroidUpnpServiceImpl.class);
                mContext.startService(intent);
                mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            mLogger.error("connectService:" + e);
            mIsConnecting.set(false);
            mIsStarted.set(false);
        }
    }

    public void disconnectService() {
        mLogger.debug("disconnectRemoteService:" + (mUpnpService != null));
        if (mUpnpService != null) {
            mIsStarted.set(false);
            // Local devices are removed from the registry while the binder is still held, before
            // the reference is dropped.
            mUpnpService.getRegistry().removeAllLocalDevices();
            mUpnpService = null;
            mIsConnecting.set(false);
            try {
                // An explicit unbind does not trigger onServiceDisconnected, so no automatic
                // rebind follows this disconnect.
                mContext.unbindService(mConnection);
            } catch (Exception e) {
                mLogger.error("unbindService :" + e.toString());
            }
        }

        try {
            // Attempted even when no binding existed, so a service started earlier is still
            // stopped.
            mContext.stopService(new Intent(mContext, AndroidUpnpServiceImpl.class));
        } catch (Exception e) {
            mLogger.error("stopService :" + e.toString());
        }
    }

    /**
     * Repeated calls are harmless: connectService does nothing while a binder exists or a bind is
     * pending.
     */
    private void reconnectToService() {
        mLogger.debug("reconnectToService");
        connectService();
    }

    public LocalMediaServer getMediaServer() {
        return mHttpServer;
    }

    /**
     * True from onServiceConnected until disconnectService or an unexpected disconnect clears the
     * binder.
     */
    public boolean isConnectedToDLNAService() {
        return mUpnpService != null;
    }

    public void registerOnConnectStatusChangedListener(OnDLNAConnectStatusChangedListener listener) {
        if (listener != null) {
            synchronized (mConnectStatusChangedListeners) {
                mConnectStatusChangedListeners.add(listener);
            }
        }
    }

    public void unregisterOnConnectStatusChangedListener(OnDLNAConnectStatusChangedListener listener) {
        if (listener != null) {
            synchronized (mConnectStatusChangedListeners) {
                mConnectStatusChangedListeners.remove(listener);
            }
        }
    }

    /**
     * Passes whether a binder is currently held. It is called from the ServiceConnection
     * callbacks, so listeners run on the thread that delivers those callbacks.
     */
    private void reportConnectStatusChanged() {
        synchronized (mConnectStatusChangedListeners) {
            for (OnDLNAConnectStatusChangedListener listener : mConnectStatusChangedListeners) {
                listener.onDLNAConnectStatusChanged(mUpnpService != null);
            }
        }
    }

    /**
     * Package-private, so only classes in this package can follow LAN and hotspot changes.
     */
    void registerOnLANStatusChangedListener(OnLANStatusChangedListener listener) {
        if (listener != null) {
            synchronized (mLANStateListeners) {
                mLANStateListeners.add(listener);
            }
        }
    }

    void unregisterOnLANStatusChangedListener(OnLANStatusChangedListener listener) {
        if (listener != null) {
            synchronized (mLANStateListeners) {
                mLANStateListeners.remove(listener);
            }
        }
    }

    private void reportLANStatusChanged(boolean connected) {
        synchronized (mLANStateListeners) {
            for (OnLANStatusChangedListener listener : mLANStateListeners) {
                listener.OnLANStatusChanged(connected);
            }
        }
    }

    /**
     * Hotspot changes go to the same listener set as LAN changes, through the second method of the
     * interface.
     */
    private void reportApStatusChanged(boolean apOpened) {
        synchronized (mLANStateListeners) {
            for (OnLANStatusChangedListener listener : mLANStateListeners) {
                listener.OnApStatusChanged(apOpened);
            }
        }
    }

    /**
     * Reads the hotspot IP from a vendor "HotspotProfile" field of the configuration,
     * falling back to the default hotspot address.
     */
    private String getApIp(WifiConfiguration config) {
        // Fallback returned when the configuration is null, has no matching field, or reading it
        // fails.
        String ip = "192.168.43.1";
        if (config != null) {
            try {
                // Matches field names by substring. Only the first field whose name contains
                // "HotspotProfile" is examined, because the break below ends the outer loop after
                // it.
                for (Field field : config.getClass().getDeclaredFields()) {
                    if (field.getName().contains("HotspotProfile")) {
                        field.setAccessible(true);
                        Object wifiConfiguration = field.get(config);
                        for (Field field2 : wifiConfiguration.getClass().getDeclaredFields()) {
                            // Inside the profile object, the first field whose name contains "ip"
                            // and holds a non-empty String wins. A null profile or a non-String
                            // match throws and is caught, which yields the fallback.
                            if (field2.getName().contains("ip")) {
                                field2.setAccessible(true);
                                String value = (String) field2.get(wifiConfiguration);
                                if (!TextUtils.isEmpty(value)) {
                                    return value;
                                }
                            }
                        }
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
     * Returns null while unbound and triggers a rebind, so callers such as addDevice must treat
     * null as not connected.
     */
    public Registry getRegistry() {
        if (mUpnpService != null) {
            return mUpnpService.getRegistry();
        } else {
            reconnectToService();
            return null;
        }
    }

    public ControlPoint getControlPoint() {
        if (mUpnpService != null) {
            return mUpnpService.getControlPoint();
        } else {
            reconnectToService();
            return null;
        }
    }

    /**
     * Registers the device with default discovery options; the result is false when the UPnP
     * service is not bound.
     */
    public boolean addDevice(LocalDevice device) {
        return addDevice(device, new DiscoveryOptions(true, true));
    }

    public boolean addDevice(LocalDevice device, DiscoveryOptions options) {
        Registry registry = getRegistry();
        if (registry != null) {
            registry.addDevice(device, options);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false without removing anything when the UPnP service is not bound; the call also
     * triggers a rebind through getRegistry.
     */
    public boolean removeDevice(LocalDevice device) {
        Registry registry = getRegistry();
        if (registry != null) {
            registry.removeDevice(device);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null instead of a Future when unbound; otherwise the Future comes from the jUPnP
     * control point.
     */
    public Future executeAction(ActionCallback callback) {
        ControlPoint controlPoint = getControlPoint();
        return controlPoint != null ? controlPoint.execute(callback) : null;
    }


    /**
     * Idempotent: a second call returns Ok while a server object exists. The port is read after
     * start, so mHttpPort is the one the server actually uses.
     */
    public DLNAError startHttpServer() {
        if (mHttpServer == null) {
            try {
                mHttpServer = new LocalMediaServer();
                mHttpServer.start();
                mHttpPort = mHttpServer.getPort();
                return DLNAError.Ok;
            } catch (IOException e) {
                e.printStackTrace();
                mLogger.error(e.getMessage());
                return DLNAError.HttpServerFailed;
            }
        } else {
            return DLNAError.Ok;//Already started
        }
    }

    /**
     * Stops and drops the server so the next startHttpServer creates a new one.
     */
    public void stopHttpServer() {
        if (mHttpServer != null) {
            mHttpServer.stop();
            mHttpServer = null;
        }
    }

    public int getHttpPort() {
        return mHttpPort;
    }

    public String getIp() {
        return mIp.get();
    }


    /**
     * Told true when the UPnP service binds and false when it is lost.
     */
    public interface OnDLNAConnectStatusChangedListener {
        void onDLNAConnectStatusChanged(boolean connected);
    }

    interface OnLANStatusChangedListener {
        void OnLANStatusChanged(boolean connected);

        void OnApStatusChanged(boolean apOpened);
    }

    /**
     * Inner, non-static action callback that needs a DLNAManager instance. It invokes whichever
     * action name getPort carries on the given service, and subclasses implement received to get
     * the result.
     */
    public abstract class GetPortInfo extends ActionCallback {

        public GetPortInfo(Service service, String getPort) {
            this(new UnsignedIntegerFourBytes(0), service,getPort);
        }

        public GetPortInfo(UnsignedIntegerFourBytes instanceId, Service service,String getPort) {
            super(new ActionInvocation(service.getAction(getPort)));
        }

        public void success(ActionInvocation invocation) {

            Map<String, ActionArgumentValue> outputMap = invocation.getOutputMap();
            // The Port output is unboxed directly to int. The Type output is passed as the string
            // form of its argument value object.
            received(invocation, (int) outputMap.get("Port").getValue(), String.valueOf(outputMap.get("Type")));
        }

        public abstract void received(ActionInvocation actionInvocation, int portInfo, String type);

    }
    /**
     * Inner action callback for a PairDevice action, sending inputs Name, Id and a Type fixed at
     * 0, and reporting the Boolean Result output to received.
     */
    public abstract class PairDevice extends ActionCallback {

        public PairDevice(Service service,String name,String id) {
            this(new UnsignedIntegerFourBytes(0),name,id, service);
        }

        public PairDevice(UnsignedIntegerFourBytes instanceId,String name,String id, Service service) {
            super(new ActionInvocation(service.getAction("PairDevice")));
            getActionInvocation().setInput("Name",name);
            getActionInvocation().setInput("Id",id);
            getActionInvocation().setInput("Type",0);
        }

        public void success(ActionInvocation invocation) {
            received(invocation, (Boolean) ((ActionArgumentValue) invocation.getOutputMap().get("Result")).getValue());
        }

        public abstract void received(ActionInvocation actionInvocation, boolean isAccept);

    }



    /**
     * GENA subscription to a renderer's events. It records itself as current on establish, clears
     * itself on end, and turns LastChange events into transport state reports.
     */
    private class MediaStatusSubscriptionCallback extends SubscriptionCallback {

        protected MediaStatusSubscriptionCallback(Service service) {
            super(service);
        }

        protected MediaStatusSubscriptionCallback(Service service, int requestedDurationSeconds) {
            super(service, requestedDurationSeconds);
        }

        @Override
        protected void established(GENASubscription subscription) {
            // This is the only place a subscription becomes current, so subscriptService compares
            // against it only after jUPnP confirms the subscription.
            mSubscriptionCallback = this;
        }

        @Override
        protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus) {

            // Clearing it lets the next subscriptService start a new subscription even for the
            // same service.
            mSubscriptionCallback = null;
        }

        @Override
        protected void eventReceived(GENASubscription subscription) {

            Map<String, StateVariableValue> values = subscription.getCurrentValues();
            StateVariableValue state = values.get("LastChange");
            // Only a string-typed LastChange variable is parsed; other types and missing values
            // are ignored.
            if (state != null && state.getDatatype().getBuiltin().equals(Datatype.Builtin.STRING)) {
                String value = (String) state.getValue();
                if (!TextUtils.isEmpty(value)) {
                    try {
                        if (value.contains("<!DOCTYPE")) {
                            return;
                        }
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // the event XML comes from the network, so documents with a type declaration are not parsed
                        factory.setExpandEntityReferences(false);
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document document = builder.parse(new InputSource(new StringReader(value)));
                        // Walks every InstanceID element and takes the first TransportState child
                        // that has attributes. For example, a child written with val="PLAYING"
                        // passes "PLAYING" to TransportState.fromUpnpValue; the method returns
                        // right after, so later instances are ignored.
                        NodeList nodeList = document.getElementsByTagName("InstanceID");
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            NodeList childes = nodeList.item(i).getChildNodes();
                            for (int j = 0; j < childes.getLength(); j++) {
                                Node node = childes.item(j);
                                if ("TransportState".equals(node.getNodeName()) && node.hasAttributes()) {
                                    // A TransportState element without a val attribute makes
                                    // getNamedItem return null; the resulting exception is caught
                                    // and only logged.
                                    String transportState = node.getAttributes().getNamedItem("val").getNodeValue();
                                    TransportState state1 = TransportState.fromUpnpValue(transportState);
                                    reportTransportStateChanged(state1);
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Missed events and subscription failures are ignored, so mSubscriptionCallback changes
         * only in established and ended.
         */
        @Override
        protected void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {

        }

        @Override
        protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {

        }
    }

    /**
     * Asks the device for its active app with an HTTP GET. It returns true only on status 200 with
     * a body containing the marker string; any other status, error or exception gives false.
     */
    private boolean activeApp1001ForRoku(String ip,String port){
        String url ="http://"+ip+":"+port+"/query/active-app";
        try{
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            if(connection.getResponseCode()==200){
                String str = HttpUtils.getResponse(connection);
                if(str.contains("1001 TVs")){
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens a POST with an empty form body and connects. It returns null when opening or
     * connecting throws; the callers then read the response code of the returned connection.
     */
    private HttpURLConnection getHttpURLConnection(String url){
        try{
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", "0");
            connection.connect();
            return connection;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Casts a local file. The HTTP server is started before the arguments are checked, then the
     * device's friendly name picks either direct HTTP commands to ip:port or the UPnP AVTransport
     * path. The callback gets InvalidParam for a missing, unreadable or non-media file and
     * IllegalState when unbound.
     */
    public void mirror(Device device, File file, DLNAActionCallback callback,String ip,String port,String appId) {
        if (mUpnpService != null) {
            mLogger.error("Roku first step");
            DLNAError error = startHttpServer();
            if (device != null && file != null && file.exists() && file.canRead() && MediaFileUtil.isMediaFile(file)) {
                // Lowercased with the default locale, so the substring check below ignores case.
                String friendName = device.getDetails().getFriendlyName().toLowerCase();
                if(friendName.contains("roku") && DLNAError.Ok == error){
                    // This branch talks straight to the device at the caller's ip and port on a
                    // new thread, since HttpURLConnection blocks.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Encodes the absolute path while keeping "/", so "/sdcard/My
                                // Clip.mp4" becomes "/sdcard/My%20Clip.mp4" and is served by the
                                // local HTTP server under that path.
                                String encodeStr = Uri.encode(file.getAbsolutePath(), "/");
                                String mimeType = MediaFileUtil.getMimeType(file.getAbsolutePath());
                                boolean activeApp1001 = activeApp1001ForRoku(ip,port);
                                String request = "http://"+ip+":"+port+"/input";
                                // When activeApp1001ForRoku reports the app is not active, the
                                // same parameters go to the launch path for appId instead of the
                                // input path.
                                if(!activeApp1001){
                                    request = "http://"+ip+":"+port+"/launch/"+appId;
                                }
                                // The media URL is built from getIp and getHttpPort and encoded
                                // again as one query value. mediaType starts as image and is
                                // replaced by video or audio when the MIME type starts with that
                                // prefix. A null MIME type throws inside the try and is reported
                                // as Unknown.
                                String params ="contentID="+toURLEncoded("http://"+getIp()+":"+getHttpPort()+encodeStr)+"&mediaType="+toURLEncoded("image")
                                        +"&title="+toURLEncoded(file.getName());


                                if(mimeType.startsWith("video")){
                                     params ="contentID="+toURLEncoded("http://"+getIp()+":"+getHttpPort()+encodeStr)+"&mediaType="+toURLEncoded("video")
                                            +"&title="+toURLEncoded(file.getName());

                                }else if(mimeType.startsWith("audio")){
                                    params ="contentID="+toURLEncoded("http://"+getIp()+":"+getHttpPort()+encodeStr)+"&mediaType="+toURLEncoded("audio")
                                            +"&title="+toURLEncoded(file.getName());

                                }
                                // The parameters travel in the query string; the POST itself has
                                // an empty body.
                                request = request +"?"+params;
                                HttpURLConnection connection = getHttpURLConnection(request);
                                // Status 200 moves the shared state to Playing and reports Ok; any
                                // other status reports DeviceOffline.
                                if(connection.getResponseCode()==200){
                                    reportTransportStateChanged(TransportState.Playing);
                                    execCallback(callback, true, DLNAError.Ok);
                                }else{
                                    execCallback(callback, false, DLNAError.DeviceOffline);
                                }
                                connection.disconnect();
                            }catch (Exception e){
                                e.printStackTrace();
                                execCallback(callback, false, DLNAError.Unknown);
                            }
                        }
                    }).start();
                }else if (DLNAError.Ok == error) {
                    // UPnP path: sets the transport URI with the URL and metadata built from the
                    // file, mIp and mHttpPort. The callback is not called here on success; it is
                    // passed to play and answered when the Play action finishes.
                    Service service = device.findService(AV_TRANSPORT_SERVICE);
                    if (service != null) {
                        Pair<String, String> urlAndMetadata = MediaFileUtil.getUrlAndMetadata("", "", file, mIp.get(), mHttpPort);
                        mLogger.debug("Mirror file:" + file.getAbsolutePath() + "\nurlAndMetadata:" + urlAndMetadata);
                        mUpnpService.getControlPoint().execute(new SetAVTransportURI(service, urlAndMetadata.first, urlAndMetadata.second) {
                            @Override
                            public void success(ActionInvocation invocation) {
                                // The state is set to Stopped before play is called because play
                                // rejects Idle, and it is called with a null ip so the UPnP Play
                                // action is used.
                                subscriptService(service);
                                reportTransportStateChanged(TransportState.Stopped);
                                play(device, callback, null, null);
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                mLogger.debug("Mirror failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                // A failed SetAVTransportURI puts the state back to Idle, so play,
                                // stop and pause stay rejected until a later mirror succeeds.
                                reportTransportStateChanged(TransportState.Idle);
                                execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                            }
                        });
                    } else {
                        execCallback(callback, false, DLNAError.InvalidOperation);
                    }
                } else {
                    execCallback(callback, false, error);
                }
            } else {
                execCallback(callback, false, DLNAError.InvalidParam);
            }
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Same UPnP flow as the file-based mirror, but with a ready-made URL and metadata pair. It
     * still starts the local HTTP server, and a failure there ends the call with that error.
     */
    public void mirror(Device device, Pair<String, String> pair, DLNAActionCallback callback) {
        if (mUpnpService != null) {
            if (device != null && pair != null) {
                DLNAError error = startHttpServer();
                if (DLNAError.Ok == error) {
                    Service service = device.findService(AV_TRANSPORT_SERVICE);
                    if (service != null) {
                        mUpnpService.getControlPoint().execute(new SetAVTransportURI(service, pair.first, pair.second) {
                            @Override
                            public void success(ActionInvocation invocation) {
                                subscriptService(service);
                                reportTransportStateChanged(TransportState.Stopped);
                                play(device, callback, null, null);
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                mLogger.debug("Mirror failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                reportTransportStateChanged(TransportState.Idle);
                                execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                            }
                        });
                    } else {
                        execCallback(callback, false, DLNAError.InvalidOperation);
                    }
                } else {
                    execCallback(callback, false, error);
                }
            } else {
                execCallback(callback, false, DLNAError.InvalidParam);
            }
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Builds a URL served by the local HTTP server from mIp and mHttpPort. A null file gives an
     * empty path; "/sdcard/a b.jpg" ends in "/sdcard/a%20b.jpg".
     */
    public String getMediaUrl(File file){
        String encodeString = file!=null?file.getAbsolutePath():"";
        return "http://"+mIp.get()+":"+mHttpPort+Uri.encode(encodeString,"/");
    }

    /**
     * Same as the File overload but takes the path directly; "/" is kept and other reserved
     * characters are percent-encoded.
     */
    public String getMediaUrl(String encodeString){
        return "http://"+mIp.get()+":"+mHttpPort+Uri.encode(encodeString,"/");
    }

    /**
     * With a non-null ip, sends the play command as an HTTP POST on a new thread and skips the
     * transport state check. Otherwise it uses the UPnP Play action, and only when the state is
     * not Idle.
     */
    public void play(Device device, DLNAActionCallback callback,final String ip,final String port) {
        if (mUpnpService != null) {
            if(ip!=null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String request = "http://"+ip+":"+port+"/input?cmd=play";
                        try{
                            HttpURLConnection connection = getHttpURLConnection(request);
                            if(connection.getResponseCode()==200){
                                reportTransportStateChanged(TransportState.Playing);
                                execCallback(callback, true, DLNAError.Ok);
                            }else{
                                execCallback(callback, false, DLNAError.DeviceOffline);
                            }
                            connection.disconnect();
                        }catch (Exception e){
                            e.printStackTrace();
                            execCallback(callback, false, DLNAError.DeviceOffline);
                        }

                    }
                }).start();
                return;
            }
            // Idle means no transport URI has been set by mirror, so Play is refused with
            // InvalidOperation.
            if (mTransportState.get() != TransportState.Idle) {
                if (device != null) {
                    Service service = device.findService(AV_TRANSPORT_SERVICE);
                    if (service != null) {
                        mUpnpService.getControlPoint().execute(new Play(service) {
                            @Override
                            public void success(ActionInvocation invocation) {
                                reportTransportStateChanged(TransportState.Playing);
                                execCallback(callback, true, DLNAError.Ok);
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                mLogger.debug("Play failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                // A failed Play leaves the state at Stopped rather than keeping
                                // the previous one.
                                reportTransportStateChanged(TransportState.Stopped);
                                execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                            }
                        });
                    } else {
                        execCallback(callback, false, DLNAError.InvalidOperation);
                    }
                } else {
                    execCallback(callback, false, DLNAError.InvalidParam);
                }
            } else {
                execCallback(callback, false, DLNAError.InvalidOperation);
            }
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Same split as play: an ip sends the pause command over HTTP, otherwise the UPnP Pause action
     * runs, and only while the state is Playing.
     */
    public void pause(Device device, DLNAActionCallback callback, final String ip, final String port){
        if (mUpnpService != null) {
            if(ip!=null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String request = "http://"+ip+":"+port+"/input?cmd=pause";
                        try{
                            HttpURLConnection connection = getHttpURLConnection(request);
                            if(connection.getResponseCode()==200){
                                reportTransportStateChanged(TransportState.Paused);
                                execCallback(callback, true, DLNAError.Ok);
                            }else{
                                execCallback(callback, false, DLNAError.DeviceOffline);
                            }
                            connection.disconnect();
                        }catch (Exception e){
                            e.printStackTrace();
                            execCallback(callback, false, DLNAError.DeviceOffline);
                        }

                    }
                }).start();
                return;
            }
            if (mTransportState.get() == TransportState.Playing) {
                if (device != null) {
                    Service service = device.findService(AV_TRANSPORT_SERVICE);
                    if (service != null) {
                        mUpnpService.getControlPoint().execute(new Pause(service) {
                            @Override
                            public void success(ActionInvocation invocation) {
                                reportTransportStateChanged(TransportState.Paused);
                                execCallback(callback, true, DLNAError.Ok);
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                mLogger.debug("Pause failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                // A failed Pause leaves the transport state unchanged.
                                execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                            }
                        });
                    } else {
                        execCallback(callback, false, DLNAError.InvalidOperation);
                    }
                } else {
                    execCallback(callback, false, DLNAError.InvalidParam);
                }
            } else {
                execCallback(callback, false, DLNAError.InvalidOperation);
            }
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Same split as play: an ip sends the stop command over HTTP, otherwise the UPnP Stop action
     * runs whenever the state is not Idle; success sets Stopped.
     */
    public void stop(Device device, DLNAActionCallback callback, final String ip, final String port){
        if (mUpnpService != null) {
            if(ip!=null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String request = "http://"+ip+":"+port+"/input?cmd=stop";
                        try{
                            HttpURLConnection connection = getHttpURLConnection(request);
                            if(connection.getResponseCode()==200){
                                reportTransportStateChanged(TransportState.Stopped);
                                execCallback(callback, true, DLNAError.Ok);
                            }else{
                                execCallback(callback, false, DLNAError.DeviceOffline);
                            }
                            connection.disconnect();
                        }catch (Exception e){
                            e.printStackTrace();
                            execCallback(callback, false, DLNAError.DeviceOffline);
                        }

                    }
                }).start();
                return;
            }
            if (mTransportState.get() != TransportState.Idle) {
                if (device != null) {
                    Service service = device.findService(AV_TRANSPORT_SERVICE);
                    if (service != null) {
                        mUpnpService.getControlPoint().execute(new Stop(service) {
                            @Override
                            public void success(ActionInvocation invocation) {
                                reportTransportStateChanged(TransportState.Stopped);
                                execCallback(callback, true, DLNAError.Ok);
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                mLogger.debug("Stop failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                            }
                        });
                    } else {
                        execCallback(callback, false, DLNAError.InvalidOperation);
                    }
                } else {
                    execCallback(callback, false, DLNAError.InvalidParam);
                }
            } else {
                execCallback(callback, false, DLNAError.InvalidOperation);
            }
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Only the UPnP path seeks; time is passed unchanged as the Seek action's target. The state
     * check runs first, so with an ip the answer is InvalidOperation in every state. A successful
     * seek does not change the transport state.
     */
    public void seek(Device device, DLNAActionCallback callback, final String time,final String ip,final String port) {
        mLogger.error("test seek  time : "+time+" ip: "+ip);
        if (mUpnpService != null) {
            if (mTransportState.get() == TransportState.Playing || mTransportState.get() == TransportState.Stopped) {
                if (ip != null) {
                    execCallback(callback, false, DLNAError.InvalidOperation);
                    return;
                }
                if (device != null) {
                    Service service = device.findService(AV_TRANSPORT_SERVICE);
                    if (service != null) {
                        mUpnpService.getControlPoint().execute(new Seek(service, time) {
                            @Override
                            public void success(ActionInvocation invocation) {
                                execCallback(callback, true, DLNAError.Ok);
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                mLogger.debug("Seek failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                                execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                            }
                        });
                    } else {
                        execCallback(callback, false, DLNAError.InvalidOperation);
                    }
                } else {
                    execCallback(callback, false, DLNAError.InvalidParam);
                }
            } else {
                execCallback(callback, false, DLNAError.InvalidOperation);
            }
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }


    /**
     * Pull-parses the body and keeps the text of each position element it meets, so the last one
     * wins. For example, a body holding position 42 returns "42". It returns null when there is
     * none, or whatever was found before a parse error.
     */
    private String parseXMLWithPullForPosition(String xmlData){
        String position = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(xmlData));
            int eventType = xmlPullParser.getEventType();
            String nodeName = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG: {
                        nodeName = xmlPullParser.getName();
                        if(nodeName.equals("position")){
                            // nextText moves the parser to the matching end tag, and the next()
                            // call below continues from there.
                            position = xmlPullParser.nextText();
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return position;
    }

    /**
     * Returns 0 before any pairing, while a pairing is in progress and when the port lookup fails.
     */
    public int getPairingDevicePort(){
        return port;
    }

    /**
     * HTTP pairing. The host is taken from the descriptor URL of a remote device or from the
     * presentation URI otherwise. The port comes from getPortInfo with tryConnect true, then a GET
     * to /pair on that port carries the name, id and type as encoded headers.
     */
    public void pairDevice(Device device, String name, String id, String Type, ServiceType serviceType, final DLNAActionCallback callback){
        // Reset before the lookup so getPairingDevicePort cannot return the port of an earlier
        // device while this pairing is in progress.
        port = 0;
        String ip = null;
        if(device instanceof RemoteDevice){
            ip = ((RemoteDeviceIdentity)device.getIdentity()).getDescriptorURL().getHost();
        }else{
            ip = device.getDetails().getPresentationURI().getHost();
        }

        mLogger.error("start get port ： "+getHttpPort());
        final String finalIp = ip;
        getInstance().getPortInfo(device, serviceType, true, new DLNAActionCallback() {
            @Override
            public void onResult(boolean success, DLNAError error, Object value) {
                if(success){
                    // getPortInfo reports the port as a boxed Integer, so the cast unboxes it; a
                    // port of 0 or less is treated as an HTTP error.
                    port = (int) value;
                    mLogger.error("get port success : "+port);
                    if(port>0){
                        String request = "http://"+finalIp+":"+port+"/pair";
                        try{
                            mLogger.error(request);
                            // This request runs synchronously on the thread that delivers the
                            // getPortInfo result.
                            HttpURLConnection connection = (HttpURLConnection) new URL(request).openConnection();
                            connection.setRequestMethod("GET");
                            connection.setRequestProperty("Name",toURLEncoded(name).replaceAll("\\+","%20"));
                            connection.setRequestProperty("Device-Id",toURLEncoded(id));
                            connection.setRequestProperty("Type",toURLEncoded(Type));
                            connection.connect();
                            mLogger.error(" getResponseCode : "+connection.getResponseCode());
                            if(connection.getResponseCode()==200){
                                String str = HttpUtils.getResponse(connection);
                                mLogger.error(" getResponseCode : "+str);
                                JSONObject jsonObject = new JSONObject(str);
                                // A response without a result object, or without pair_result
                                // inside it, counts as accepted. pair_result 1 accepts, and any
                                // other number refuses; both report success with the decision as
                                // the value.
                                if(!containKey("result",jsonObject.keys())){
                                    execCallback(callback, true, DLNAError.Ok,true);//accept
                                    return;
                                }

                                JSONObject result = jsonObject.getJSONObject("result");
                                if(!containKey("pair_result",result.keys())){
                                    execCallback(callback, true, DLNAError.Ok,true);//accept
                                    return;
                                }

                                if(result.getInt("pair_result")==1){
                                    mLogger.error(" device pair success ");
                                    execCallback(callback, true, DLNAError.Ok,true);//accept
                                }else{
                                    mLogger.error(" refuse device pair ");
                                    execCallback(callback, true, DLNAError.Ok,false);//refuse

                                }
                            }else{
                                mLogger.error(" connect fail the response code is :  "+connection.getResponseCode());
                                execCallback(callback, false, DLNAError.HttpError);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            execCallback(callback, false, DLNAError.HttpError);
                        }
                    }else{
                        mLogger.error("port == 0");
                        execCallback(callback, false, DLNAError.HttpError);
                    }

                }else{
                    execCallback(callback, false, error);
                }
            }
        });
    }

    /**
     * Linear scan that consumes the iterator; the JSON key iterators passed in are fresh for each
     * call.
     */
    private boolean containKey(String key , Iterator<String> iterator){
        while (iterator.hasNext()){
            String curKey = iterator.next();
            if(curKey.equals(key)){
                return true;
            }
        }
        return false;
    }

    /**
     * UPnP pairing: runs the PairDevice action on the device's service of the given type and
     * passes the accept flag as the callback value. It logs every service type first, and any
     * exception thrown here becomes Unknown.
     */
    public void pairDevice(Device device, String name, String id, ServiceType serviceType,final DLNAActionCallback callback) {
        try{
            if (mUpnpService != null) {
                if (device != null) {
                    mLogger.error("type : "+serviceType);
                    for(Service service :device.findServices()) {
                        mLogger.error(service.getServiceType());
                    }
                    Service service = device.findService(serviceType);
                    if (service != null) {
                        mUpnpService.getControlPoint().execute(new PairDevice(service, name, id) {
                            @Override
                            public void received(ActionInvocation actionInvocation, boolean isAccept) {
                                execCallback(callback, true, DLNAError.Ok, isAccept);
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                            }

                        });
                    } else {
                        execCallback(callback, false, DLNAError.InvalidOperation);
                    }
                } else {
                    execCallback(callback, false, DLNAError.InvalidParam);
                }
            } else {
                execCallback(callback, false, DLNAError.IllegalState);
                reconnectToService();
            }
        }catch (Exception e){
            execCallback(callback, false, DLNAError.Unknown);
        }
    }

    /**
     * With an ip, reads the player state over HTTP and reports the parsed position as a String
     * value. Without one, it runs the UPnP GetPositionInfo action and reports a PositionInfo.
     * Callers must handle both value types.
     */
    public void getPositionInfo(Device device, final DLNAActionCallback callback, final String ip, final String port) {
        if (mUpnpService != null) {
            if(ip!=null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String request = "http://"+ip+":"+port+"/query/media-player";
                        try{
                            HttpURLConnection connection = (HttpURLConnection) new URL(request).openConnection();
                            connection.setRequestMethod("GET");
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            connection.setRequestProperty("Content-Length", "0");
                            connection.connect();
                            if(connection.getResponseCode()==200){
                                String str = HttpUtils.getResponse(connection);
                                String position = parseXMLWithPullForPosition(str);
                                execCallback(callback, true, DLNAError.Ok,position);
                            }else{
                                execCallback(callback, false, DLNAError.InvalidOperation);
                            }
                            connection.disconnect();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }).start();
                return;
            }
            if (device != null) {
                Service service = device.findService(AV_TRANSPORT_SERVICE);
                if (service != null) {
                    mUpnpService.getControlPoint().execute(new GetPositionInfo(service) {
                        @Override
                        public void received(ActionInvocation actionInvocation, PositionInfo positionInfo) {
                            execCallback(callback, true, DLNAError.Ok, positionInfo);
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            mLogger.debug("GetPositionInfo failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }
                    });
                } else {
                    execCallback(callback, false, DLNAError.InvalidOperation);
                }
            } else {
                execCallback(callback, false, DLNAError.InvalidParam);
            }
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Reports the port as an int value. The action defaults to GetPort, and TVS1001 or
     * MIRROR_SCREEN_SERVICE switch it to GetConnectionInfo. With tryConnect false and exactly two
     * services on the device, GetPort is used again. For example, a mirror service gives
     * GetConnectionInfo when tryConnect is true, but GetPort when it is false and the device has
     * two services.
     */
    public void getPortInfo(Device device,ServiceType serviceType, boolean tryConnect, final DLNAActionCallback callback){
        if (mUpnpService != null) {
            if (device != null) {
                Service service = device.findService(serviceType);
                if (service != null) {
                    String getPort = "GetPort";
                    if((serviceType.equals(TVS1001)||serviceType.equals(MIRROR_SCREEN_SERVICE))){
                        getPort = "GetConnectionInfo";
                    }
                    if(!tryConnect&&device.findServices().length==2){
                        getPort = "GetPort";
                    }
                    mUpnpService.getControlPoint().execute(new GetPortInfo(service,getPort) {
                        @Override
                        public void received(ActionInvocation actionInvocation, int portInfo, String type) {
                            mLogger.error("get port success the port : "+portInfo);
                            execCallback(callback, true, DLNAError.Ok, portInfo);
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            mLogger.error("get port fail ");
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }
                    });
                } else {
                    execCallback(callback, false, DLNAError.InvalidOperation);
                }
            } else {
                execCallback(callback, false, DLNAError.InvalidParam);
            }
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Reports the renderer's TransportInfo as the value but does not copy it into mTransportState.
     */
    public void GetTransportInfo(Device device, final DLNAActionCallback callback) {
        if (mUpnpService != null) {
            if (device != null) {
                Service service = device.findService(AV_TRANSPORT_SERVICE);
                if (service != null) {
                    mUpnpService.getControlPoint().execute(new GetTransportInfo(service) {
                        @Override
                        public void received(ActionInvocation actionInvocation, TransportInfo transportInfo) {
                            execCallback(callback, true, DLNAError.Ok, transportInfo);
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            mLogger.debug("GetTransportInfo failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }
                    });
                } else {
                    execCallback(callback, false, DLNAError.InvalidOperation);
                }
            } else {
                execCallback(callback, false, DLNAError.InvalidParam);
            }
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Uses the RenderingControl service and does not depend on the transport state.
     */
    public void setMute(Device device, final DLNAActionCallback callback, boolean mute) {
        if (mUpnpService != null) {
            if (device != null) {
                Service service = device.findService(RENDERING_CONTROL_SERVICE);
                if (service != null) {
                    mUpnpService.getControlPoint().execute(new SetMute(service, mute) {
                        @Override
                        public void success(ActionInvocation invocation) {
                            execCallback(callback, true, DLNAError.Ok);
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            mLogger.debug("SetMute failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }
                    });
                } else {
                    execCallback(callback, false, DLNAError.InvalidOperation);
                }
            } else {
                execCallback(callback, false, DLNAError.InvalidParam);
            }
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * The volume goes to SetVolume without a range check here; the renderer decides what values it
     * accepts.
     */
    public void setVolume(Device device, final DLNAActionCallback callback, long volume) {
        if (mUpnpService != null) {
            if (device != null) {
                Service service = device.findService(RENDERING_CONTROL_SERVICE);
                if (service != null) {
                    mUpnpService.getControlPoint().execute(new SetVolume(service, volume) {
                        @Override
                        public void success(ActionInvocation invocation) {
                            execCallback(callback, true, DLNAError.Ok);
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            mLogger.debug("SetVolume failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }
                    });
                } else {
                    execCallback(callback, false, DLNAError.InvalidOperation);
                }
            } else {
                execCallback(callback, false, DLNAError.InvalidParam);
            }
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Queues the next file with SetNextAVTransportURI. It does not start the HTTP server, so the
     * URL it builds only works once mirror or startHttpServer has started it. The transport state
     * is left unchanged.
     */
    public void setNextFile(Device device, File file, final DLNAActionCallback callback) {
        if (mUpnpService != null) {
            if (device != null && file != null && file.exists() && file.canRead() && MediaFileUtil.isMediaFile(file)) {
                Service service = device.findService(AV_TRANSPORT_SERVICE);
                if (service != null) {
                    Pair<String, String> urlAndMetadata = MediaFileUtil.getUrlAndMetadata("", "", file, mIp.get(), mHttpPort);
                    mLogger.debug("SetNextFile:" + file.getAbsolutePath() + "\nurlAndMetadata:" + urlAndMetadata);
                    mUpnpService.getControlPoint().execute(new SetNextAVTransportURI(service, urlAndMetadata.first, urlAndMetadata.second) {
                        @Override
                        public void success(ActionInvocation invocation) {
                            execCallback(callback, true, DLNAError.Ok);
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            mLogger.debug("SetNextFile failure:" + (operation != null ? operation.getStatusMessage() : "offline"));
                            execCallback(callback, false, DLNAError.fromActionException(invocation.getFailure()));
                        }
                    });
                } else {
                    execCallback(callback, false, DLNAError.InvalidOperation);
                }
            } else {
                execCallback(callback, false, DLNAError.InvalidParam);
            }
        } else {
            execCallback(callback, false, DLNAError.IllegalState);
            reconnectToService();
        }
    }

    /**
     * Reports a result without a value.
     */
    private void execCallback(DLNAActionCallback callback, boolean success, DLNAError error) {
        execCallback(callback, success, error, null);
    }

    /**
     * A null callback is skipped. The callback runs on the calling thread, which may be the
     * caller's own thread, a control-point thread or a worker thread.
     */
    private void execCallback(DLNAActionCallback callback, boolean success, DLNAError error, Object value) {
        if (callback != null) {
            callback.onResult(success, error, value);
        }
    }

    /**
     * Keeps an existing subscription when it targets the same device and service type. Otherwise
     * it ends the old one and executes a new one, which becomes current only when established
     * fires.
     */
    private void subscriptService(Service service) {
        if (mSubscriptionCallback != null) {
            Service avService = mSubscriptionCallback.getService();
            if (service.getDevice().equals(avService.getDevice()) && service.getServiceType().equals(avService.getServiceType())) {
                return;
            } else {
                mSubscriptionCallback.end();
            }
        }
        MediaStatusSubscriptionCallback callback = new MediaStatusSubscriptionCallback(service);
        mUpnpService.getControlPoint().execute(callback);
    }

    /**
     * Right after adding, the new listener gets the current state outside the lock, so it does not
     * wait for the next change.
     */
    public void registerTransportStateListener(TransportStateListener listener) {
        if (listener != null) {
            synchronized (mTransportStateListeners) {
                mTransportStateListeners.add(listener);
            }
            listener.onTransportStateChanged(mTransportState.get());
        }
    }

    public void unregisterTransportStateListener(TransportStateListener listener) {
        if (listener != null) {
            synchronized (mTransportStateListeners) {
                mTransportStateListeners.remove(listener);
            }
        }
    }

    /**
     * Listeners are notified only when the state really changes; reporting Stopped while already
     * Stopped sends nothing.
     */
    private void reportTransportStateChanged(TransportState state) {
        if (mTransportState.get() != state) {
            mTransportState.set(state);
            synchronized (mTransportStateListeners) {
                for (TransportStateListener listener : mTransportStateListeners) {
                    listener.onTransportStateChanged(state);
                }
            }
        }
    }

    /**
     * Null or empty input gives "". URLEncoder turns a space into "+", which is then replaced with
     * "%20"; a literal "+" was already encoded as "%2B" and is untouched. For example, "a b+c"
     * becomes "a%20b%2Bc".
     */
    public static String toURLEncoded(String paramString) {
        if (paramString == null || paramString.equals("")) {
            return "";
        }

        try {
            String str = new String(paramString.getBytes(), "UTF-8");
            str = URLEncoder.encode(str, "UTF-8");
            str = str.replace("+","%20");
            return str;
        } catch (Exception localException) {
            localException.printStackTrace();
        }

        return "";
    }
}
