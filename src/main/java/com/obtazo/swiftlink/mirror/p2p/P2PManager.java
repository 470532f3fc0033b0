/*
 * Wraps Android's WifiP2pManager in one lazily created, process-wide instance and passes Wi-Fi P2P
 * system broadcasts on to registered WifiP2PListener objects. Call init(context) first to get the
 * system service and a channel on the main looper. Then call start(), which sets the started flag
 * and registers the broadcast receiver. Each operation method forwards to the framework only while
 * started; otherwise it logs a warning and never calls the caller's listener. stop() clears the
 * flag, tears down discovery, the group, services and any pending connection, then unregisters the
 * receiver. The receiver keeps the currently connected peer in shared state and attaches it to
 * connection reports.
 */
package com.obtazo.swiftlink.mirror.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * WifiP2PManager management class.
 * <p>
 * On start is called:
 * 1) 注册P2P Wifi广播，并通知来更新状态
 * <p>
 * On stop is called:
 * 1) 停止discoverPeers
 * 2) 删除group
 * 3) 清除本端注册服务
 * 4) 停止discoverServices
 * 5) cancelConnect()
 * 6) 注销P2P Wifi广播
 */
public class P2PManager implements WifiP2pManager.ChannelListener {
    private Logger mLogger = Logger.getLogger(P2PManager.class);
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before
     * construction has finished.
     */
    private static volatile P2PManager sInstance = null;

    /**
     * Null until init runs; stop and every gated operation dereference it, so init must come
     * first.
     */
    private WifiP2pManager mWifiP2pManager;
    /**
     * Replaced with a fresh channel in onChannelDisconnected, so later calls always go through the
     * latest one.
     */
    private WifiP2pManager.Channel mChannel;

    /**
     * Peer taken from the latest peer list whose status is CONNECTED; the receiver resets it on
     * each new peer list and on disconnect, and reads it when the connection changes.
     */
    private WifiP2pDevice mConnectedDevice;

    private Context mContext;
    /**
     * Atomic so that two concurrent start or stop calls act only once, through getAndSet.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);

    /**
     * Guarded by its own monitor for registration and for every dispatch; the set form means a
     * listener is notified once even if registered twice.
     */
    private final HashSet<WifiP2PListener> mListeners = new HashSet<>();

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // Check to see if Wi-Fi P2P is enabled and notify listeners
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                        WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                // A missing state extra defaults to disabled, so listeners then receive false.
                reportWifiP2PEnableChanged(WifiP2pManager.WIFI_P2P_STATE_ENABLED == state);
            } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                // Notify listeners whether peer discovery is running
                int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE,
                        WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                reportDiscoveringChanged(WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED == discoveryState);
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Remember the connected peer and pass the current peer list on
                WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                if (null != peers) {
                    Collection<WifiP2pDevice> p2pDevices = peers.getDeviceList();
                    // Reset before the scan so that a list with no CONNECTED peer leaves null.
                    // Example: with three peers where only the second is CONNECTED, the second is
                    // kept and the loop stops there.
                    mConnectedDevice = null;
                    for (WifiP2pDevice device : p2pDevices) {
                        if (device.status == WifiP2pDevice.CONNECTED) {
                            mConnectedDevice = device;
                            break;
                        }
                    }

                    // Listeners get the whole collection, including peers that are not connected.
                    reportP2PDeviceListChanged(p2pDevices);
                }

            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Respond to new connection or disconnections
                NetworkInfo networkInfo =
                        intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // When the network reports connected but no peer list has yet shown a CONNECTED
                // device, nothing is reported. A connected report therefore depends on an earlier
                // peers-changed broadcast.
                if (null != networkInfo && networkInfo.isConnected()) {
                    if (null != mConnectedDevice) {
                        reportP2PConnectionChanged(true,
                                (WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO),
                                mConnectedDevice);
                    }
                } else {
                    // Covers both an explicit disconnect and a missing NetworkInfo extra;
                    // listeners receive false with null info and device.
                    mConnectedDevice = null;
                    reportP2PConnectionChanged(false, null, null);
                }

            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                // Respond to this device's wifi state changing
                WifiP2pDevice selfDevice =
                        intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                if (null != selfDevice) {
                    reportP2PSelfDeviceChanged(selfDevice);
                }
            }
        }
    };

    /**
     * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads from each creating one.
     */
    public static P2PManager getInstance() {
        if (null == sInstance) {
            synchronized (P2PManager.class) {
                if (null == sInstance) {
                    sInstance = new P2PManager();
                }
            }
        }
        return sInstance;
    }

    private P2PManager() {

    }

    /**
     * Callbacks for this channel run on the main looper, and this object is the channel listener,
     * so onChannelDisconnected can rebuild the channel.
     */
    public void init(Context context) {
        mContext = context;
        mWifiP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        mChannel = mWifiP2pManager.initialize(mContext, Looper.getMainLooper(), this);
    }

    /**
     * Null listeners are ignored, and a listener already present is not added again.
     */
    public void registerListener(WifiP2PListener listener) {
        if (null != listener) {
            synchronized (mListeners) {
                if (!mListeners.contains(listener)) {
                    mListeners.add(listener);
                }
            }
        }
    }

    public void unregisterListener(WifiP2PListener listener) {
        if (null != listener) {
            synchronized (mListeners) {
                mListeners.remove(listener);
            }
        }
    }


    /**
     * Needs only init, not start, because it is not gated by the started flag; the listeners
     * receive results of later discoverServices calls.
     */
    public void setServiceResponseListener(
            WifiP2pManager.DnsSdServiceResponseListener serviceListRelisted,
            WifiP2pManager.DnsSdTxtRecordListener txtListerner) {
        mWifiP2pManager.setDnsSdResponseListeners(mChannel,
                serviceListRelisted, txtListerner);
    }

    /**
     * 注册P2P Wifi广播，并通知来更新状态
     */
    public void start() {
        // getAndSet returns the previous value, so a second start returns here without registering
        // the receiver twice.
        if (mStarted.getAndSet(true)) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // Without a context no receiver is registered and no broadcasts arrive, although the
        // started flag stays set.
        if (null != mContext) {
            mContext.registerReceiver(mBroadcastReceiver, filter);
        }
    }

    /**
     * 1) 停止discoverPeers
     * 2) 删除group
     * 3) 清除本端注册服务
     * 4) 停止discoverServices
     * 5) cancelConnect()
     * 6) 注销P2P Wifi广播
     */
    public void stop() {
        // Runs only if start had set the flag. All teardown calls pass null listeners, so their
        // results are not observed before the receiver is unregistered.
        if (mStarted.getAndSet(false)) {
            mWifiP2pManager.stopPeerDiscovery(mChannel, null);
            mWifiP2pManager.removeGroup(mChannel, null);
            mWifiP2pManager.clearLocalServices(mChannel, null);
            mWifiP2pManager.clearServiceRequests(mChannel, null);
            mWifiP2pManager.cancelConnect(mChannel, null);
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Same gate as the other operations: when not started, the caller's listener is never invoked
     * and only a warning is logged.
     */
    public void requestConnectionInfo(WifiP2pManager.ConnectionInfoListener listener) {
        if (mStarted.get()) {
            mWifiP2pManager.requestConnectionInfo(mChannel, listener);
        } else {
            mLogger.warn("requestConnectionInfo failed, call start first");
        }
    }

    public void requestGroupInfo(WifiP2pManager.GroupInfoListener listener) {
        if (mStarted.get()) {
            mWifiP2pManager.requestGroupInfo(mChannel, listener);
        } else {
            mLogger.warn("requestGroupInfo failed, call start first");
        }
    }

    public void discoverPeers(final WifiP2pManager.ActionListener listener) {
        if (mStarted.get()) {
            mWifiP2pManager.discoverPeers(mChannel, listener);
        } else {
            mLogger.warn("discoverPeers failed, call start first");
        }
    }

    public void cancelDiscoverPeers(WifiP2pManager.ActionListener listener) {
        if (mStarted.get()) {
            mWifiP2pManager.stopPeerDiscovery(mChannel, listener);
        } else {
            mLogger.warn("cancelDiscoverPeers failed, call start first");
        }
    }

    public void createGroup(WifiP2pManager.ActionListener listener) {
        if (mStarted.get()) {
            mWifiP2pManager.createGroup(mChannel, listener);
        } else {
            mLogger.warn("createGroup failed, call start first");
        }
    }

    public void removeGroup(WifiP2pManager.ActionListener listener) {
        if (mStarted.get()) {
            mWifiP2pManager.removeGroup(mChannel, listener);
        } else {
            mLogger.warn("removeGroup failed, call start first");
        }
    }


    /**
     * Adds a Bonjour local service and starts peer discovery on success.
     * instanceName      Identification information required for the master to make service discovery
     * serviceType String representation of the service associated with the service discovery
     * txtMap      Service discovery of additional attributes to be broadcast are required
     */
    public void addService(String instanceName, String serviceType,
                           Map<String, String> txtMap, final WifiP2pManager.ActionListener listener) {
        // On success, peer discovery is started with no listener before the caller is told, so the
        // caller's onSuccess reports only the service registration.
        if (mStarted.get()) {
            WifiP2pDnsSdServiceInfo serviceInfo =
                    WifiP2pDnsSdServiceInfo.newInstance(instanceName, serviceType, txtMap);
            mWifiP2pManager.addLocalService(mChannel, serviceInfo, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    mWifiP2pManager.discoverPeers(mChannel, null);
                    if (null != listener) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onFailure(int reason) {
                    if (null != listener) {
                        listener.onFailure(reason);
                    }
                }
            });
        } else {
            mLogger.warn("addService failed, call start first");
        }
    }

    /**
     * Clear local services
     */
    public void clearService(WifiP2pManager.ActionListener listener) {
        if (mStarted.get()) {
            mWifiP2pManager.clearLocalServices(mChannel, listener);
        } else {
            mLogger.warn("clearService failed, call start first");
        }
    }

    public void discoverServices(String serviceType, final WifiP2pManager.ActionListener listener) {
        if (mStarted.get()) {
            WifiP2pDnsSdServiceRequest serviceRequest = null;
            // A null or empty type builds a request that matches all DNS-SD services; otherwise
            // only the given type is requested.
            if (!TextUtils.isEmpty(serviceType)) {
                serviceRequest = WifiP2pDnsSdServiceRequest.newInstance(serviceType);
            } else {
                serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
            }
            // The request must be registered before discovery starts. On success the caller's
            // listener receives the discoverServices result; on failure it receives the
            // addServiceRequest reason instead.
            mWifiP2pManager.addServiceRequest(mChannel, serviceRequest,
                    new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            mWifiP2pManager.discoverServices(mChannel, listener);
                        }

                        @Override
                        public void onFailure(int reason) {
                            if (null != listener) {
                                listener.onFailure(reason);
                            }
                        }
                    });
        } else {
            mLogger.warn("discoverServices failed, call start first");
        }
    }

    public void cancelDiscoverServices(WifiP2pManager.ActionListener listener) {
        if (mStarted.get()) {
            mWifiP2pManager.clearServiceRequests(mChannel, listener);
        } else {
            mLogger.warn("cancelDiscoverServices failed, call start first");
        }
    }

    /**
     * The device must be non-null. Only its address and the group-owner intent go into the config;
     * the intent is passed through unchanged.
     */
    public void connect(WifiP2pDevice device, int groupOwnerIntent, WifiP2pManager.ActionListener listener) {
        if (mStarted.get()) {
            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = device.deviceAddress;
            config.groupOwnerIntent = groupOwnerIntent;
            mWifiP2pManager.connect(mChannel, config, listener);
        } else {
            mLogger.warn("connect failed, call start first");
        }
    }

    public void cancelConnect(WifiP2pManager.ActionListener listener) {
        if (mStarted.get()) {
            mWifiP2pManager.cancelConnect(mChannel, listener);
        } else {
            mLogger.warn("cancelConnect failed, call start first");
        }
    }

    /**
     * Dispatch holds the listener lock and runs on the main thread with the receiver, so a
     * callback must not register or unregister listeners, since that would change the set during
     * iteration.
     */
    private void reportWifiP2PEnableChanged(boolean enable) {
        synchronized (mListeners) {
            for (WifiP2PListener listener : mListeners) {
                listener.onP2PEnableChanged(enable);
            }
        }
    }

    private void reportDiscoveringChanged(boolean discovering) {
        synchronized (mListeners) {
            for (WifiP2PListener listener : mListeners) {
                listener.onP2PDiscoveringChanged(discovering);
            }
        }
    }

    private void reportP2PDeviceListChanged(Collection<WifiP2pDevice> deviceList) {
        synchronized (mListeners) {
            for (WifiP2PListener listener : mListeners) {
                listener.onP2PDeviceListChanged(deviceList);
            }
        }
    }

    /**
     * The groupOwner argument is the connected peer from the last peer list, or null on
     * disconnect.
     */
    private void reportP2PConnectionChanged(boolean connected,
                                            WifiP2pInfo wifiP2pInfo,
                                            WifiP2pDevice groupOwner) {
        synchronized (mListeners) {
            for (WifiP2PListener listener : mListeners) {
                listener.onP2PConnectionChanged(connected,
                        wifiP2pInfo, groupOwner);
            }
        }
    }

    private void reportP2PSelfDeviceChanged(WifiP2pDevice selfDevice) {
        synchronized (mListeners) {
            for (WifiP2PListener listener : mListeners) {
                listener.onP2PSelfDeviceChanged(selfDevice);
            }
        }
    }

    @Override
    public void onChannelDisconnected() {
        mLogger.debug("onChannelDisconnected");
        // Rebuilds the channel with the same looper and listener, so the manager keeps working
        // after the framework drops the old one.
        mChannel = mWifiP2pManager.initialize(mContext, Looper.getMainLooper(), this);
    }
}
