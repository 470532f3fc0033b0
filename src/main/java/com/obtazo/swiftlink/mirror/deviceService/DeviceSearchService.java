/*
 * Finds devices on the local network over UPnP, keeps them in static lists and reports them to one
 * bound DeviceListener. DeviceManager calls onDeviceAdded for each device, and the device's
 * services choose the path. AV transport devices become SearchDeviceItems, and so do isRokuDevice
 * matches whose app query yields an id. TV-service devices go to handleClient, which probes the
 * receiver directly and otherwise sends GetConnectionInfo, finished by ConnectionInfoCallback.
 * Other devices become RemoteTvInfo entries. Connectivity, hotspot and DLNA disconnect events
 * reset the DLNA address or clear the lists through onDevicesCleared. Keys of IP plus UDN stop
 * onDeviceFound from firing twice for one device until it is removed or cleared, or a new bind
 * happens.
 */
package com.obtazo.swiftlink.mirror.deviceService;

import app.util.NetworkMonitor;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.entity.gallery.SearchDeviceItem;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteTvInfo;

import dlna.DeviceManager;
import dlna.DlnaManager;
import app.media.server.HttpUtils;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.ServiceType;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceSearchService extends Service implements DeviceManager.DeviceListener, DlnaManager.ConnectStatusListener, NetworkMonitor.ConnectivityListener, NetworkMonitor.ApStateListener {
    private static Logger LOGGER = Logger.getLogger("DeviceSearchService");

    /**
     * Static, so the listener set through any instance is shared, and bind replaces any earlier
     * one.
     */
    private static DeviceListener listener;
    /**
     * Holds "ip # udn" keys of devices already passed to onDeviceFound. Set.add returns false for
     * a key already present, which is how duplicates are skipped.
     */
    private static Set reportedDeviceKeys = Collections.synchronizedSet(new HashSet<>());

    /**
     * Holds AV transport devices; code here reads and writes it inside
     * synchronized(searchDeviceItems).
     */
    private static ArrayList searchDeviceItems = new ArrayList<>();
    /**
     * Holds receivers that have a TargetInfo, appended by addDeviceToList without a duplicate
     * check. onDeviceRemoved drops every entry whose host matches.
     */
    private static ArrayList targetDeviceInfos = new ArrayList<>();

    /**
     * Holds RemoteTvInfo entries for remote control. It is emptied by bind and unbind but not by
     * onDevicesCleared.
     */
    private static ArrayList deviceEntries = new ArrayList<>();
    /**
     * Set by bind. AV transport devices reach the listener's onDeviceFound only while this equals
     * DlnaManager.avTransportType.
     */
    private static ServiceType listenerServiceType = null;
    public static DeviceManager deviceManager = new DeviceManager();
    private ExecutorService executor;

    private String tag = "DeviceSearchService d";

    /**
     * Static bridge that lets ConnectionInfoCallback reach the private instance method.
     */
    static void addDeviceToList(DeviceSearchService service, TargetDeviceInfo info) {
        service.addDeviceToList(info);
    }

    static DeviceListener getListener() {
        return listener;
    }

    static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Exceptions are only logged, so callers always continue.
     */
    private void addDeviceToList(TargetDeviceInfo TargetDeviceInfo) {
        try {
            targetDeviceInfos.add(TargetDeviceInfo);
        } catch (Exception e) {
            LOGGER.error("addDeviceToList Exception:" + e.toString());
        }
    }

    /**
     * Matches with Device.equals under the list lock. Returns null for a null device or when
     * nothing matches.
     */
    public static SearchDeviceItem findSearchDeviceItem(Device device) {
        if (device == null)
            return null;

        synchronized (searchDeviceItems) {
            for (SearchDeviceItem item : (ArrayList<SearchDeviceItem>) searchDeviceItems) {
                if (item.getDevice().equals(device))
                    return item;
            }
        }
        return null;
    }

    /**
     * In-process clients get the running service object directly through getService.
     */
    public class LocalBinder extends Binder {
        public DeviceSearchService getService() {
            return DeviceSearchService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onConnectivityChanged(boolean ifConnected, int connectivityType, String connectedSsid, String connectedIp) {
        LOGGER.info("onConnectivityChanged from isConnected: " + ifConnected + " type:" + connectivityType + " ssid:" + connectedSsid + " ip:" + connectedIp);

        DlnaManager.getInstance().setIpAddress(connectedIp);
        onDevicesCleared();

        if (connectivityType == ConnectivityManager.TYPE_MOBILE) {
            Log.d(tag, "onConnectivityChanged ignore mobile");
            return;
        }
        if (ifConnected) {
            boolean isLanConnected = NetworkMonitor.getInstance().isLanConnected();
            if (!isLanConnected) {
                return;
            }
            DlnaManager.getInstance().restartService();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOGGER.info("DeviceSearchDevice start");
        try {
            deviceManager.addListener(this);
            registerCallbacks();
            executor = Executors.newCachedThreadPool();

        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("DeviceSearchDevice onCreate Exception:" + e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOGGER.info("DeviceSearchService destroy");
        deviceManager.removeListener(this);
        deviceManager.stop();
        NetworkMonitor.getInstance().removeConnectivityListener(this);
        NetworkMonitor.getInstance().removeApListener(this);
        DlnaManager.getInstance().removeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * First probes the receiver directly on port 6001, at the IP the deviceInfo already has or
     * else the device host. It counts as found only when CheckOnlineAndUpdateIP returns Online and
     * the probe filled in a non-empty id. Otherwise the GetConnectionInfo action is sent and
     * ConnectionInfoCallback does the listing and saving. Any exception, including a null service
     * from findService, ends in the outer catch and is only logged.
     */
    public void handleClient(TargetDeviceInfo deviceInfo) {
        try {
            TargetInfo target = new TargetInfo();
            if (!TextUtils.isEmpty(deviceInfo.getIp())) {
                target.setIp(deviceInfo.getIp());
            } else {
                if (!TextUtils.isEmpty(getDeviceHost(deviceInfo.getDevice()))) {
                    target.setIp(getDeviceHost(deviceInfo.getDevice()));
                }
            }
            target.setPort(6001);

            boolean online = (target.CheckOnlineAndUpdateIP() == TargetInfo.TargetStatus.Online);
            boolean isOnlineWithId = (!TextUtils.isEmpty(target.getId()) && online);
            if (isOnlineWithId) {
                deviceInfo.setTargetInfo(target);
                addDeviceToList(deviceInfo);
                LOGGER.info("handleClient FriendlyName:" + deviceInfo.getDeviceName() + " clientType:" + target.getClientType());
                // A TV client type also gets a remote-control entry and onTvAdded; any other type
                // only reports its IP through onIpChanged.
                if (target.getClientType().equals(ScreenMirrorProto.ClientType.TV)) {
                    RemoteTvInfo tvInfo = new RemoteTvInfo(target.getName(), target.getIp());
                    deviceEntries.add(tvInfo);
                    if (listener != null) {
                        listener.onTvAdded(tvInfo);
                    }
                } else {
                    if (listener != null) {
                        listener.onIpChanged(target.getIp());
                    }
                }

                if (listener != null)
                    listener.onTargetDeviceInfo(deviceInfo);
                MirrorApplication.getInstance().saveSearchedDevice(deviceInfo);

            } else {
                ServiceType deviceServiceType = deviceInfo.getServiceType();
                // The action is looked up on the service whose type onDeviceAdded stored in the
                // deviceInfo, which is tvServiceType on this path.
                org.jupnp.model.meta.Service connectionService = deviceInfo.getDevice().findService(deviceServiceType);
                Log.d(tag, "handleClient: service:" + connectionService.getServiceType().getType());
                ConnectionInfoCallback connectionCallback = null;
                try {
                    connectionCallback = new ConnectionInfoCallback(this, connectionService, "GetConnectionInfo", deviceInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (connectionCallback == null)
                    LOGGER.error("ActionCallback is null: " + deviceInfo.getDeviceName());

                Log.d(tag, "executeAction");
                // The action runs asynchronously, so its result arrives in ConnectionInfoCallback,
                // not here. A null Future is only logged.
                Future future = DlnaManager.getInstance().executeAction(connectionCallback);
                Log.d(tag, "executeAction...");
                if (future == null) {
                    LOGGER.error("get GetConnectionInfo future is null," + "serviceType : " + deviceServiceType.getType() + " FriendlyName:" + deviceInfo.getDevice().getDetails().getFriendlyName());
                }
            }
        } catch (Exception e) {
            LOGGER.error("handleClient FriendlyName:" + deviceInfo.getDevice().getDetails().getFriendlyName() + " Exception:" + e.toString());
        }
    }

    /**
     * The pair record is written only if the id is not yet paired. The listener is told the device
     * is paired in both cases.
     */
    public void pairDevice(TargetDeviceInfo targetDeviceInfo) {
        if (targetDeviceInfo == null)
            return;
        LOGGER.info("pairDevice TargetDeviceInfo:" + targetDeviceInfo.getIp());
        try {
            String deviceId = targetDeviceInfo.getId();
            if (!MirrorApplication.getInstance().isPairedDevice(deviceId))
                MirrorApplication.getInstance().setPairedDevice(targetDeviceInfo);
            if (listener != null) {
                listener.onPairStateChanged(deviceId, true, targetDeviceInfo);
            }
        } catch (Exception e) {
            LOGGER.error("pairDevice Exception:" + e.toString());
        }
    }

    /**
     * Records the found receiver at ip as paired; the function it was paired for is not kept.
     */
    public void setPairDevice(DeviceItem.DeviceFunction function, String ip) {
        // The first listed receiver with a TargetInfo and a matching IP is paired. If none
        // matches, nothing happens and no listener is called.
        for (TargetDeviceInfo info : (ArrayList<TargetDeviceInfo>) targetDeviceInfos) {
            if (info.getTargetInfo() != null && info.isEqualIp(ip)) {
                pairDevice(info);
                return;
            }
        }
    }

    /**
     * Results come back asynchronously through onDeviceAdded and onDeviceRemoved.
     */
    public void searchDevice() {
        LOGGER.info("searchDevice mDeviceInfos.size=" + targetDeviceInfos.size());
        deviceManager.search(3);
    }

    /**
     * Needs both a host and a friendly name. Entries are appended without checking for one already
     * present.
     */
    public void addDeviceEntry(Device device) {
        if (!TextUtils.isEmpty(getDeviceHost(device)) && !TextUtils.isEmpty(device.getDetails().getFriendlyName())) {
            RemoteTvInfo tInfo = new RemoteTvInfo(device.getDetails().getFriendlyName(), getDeviceHost(device));
            deviceEntries.add(tInfo);
            if (listener != null) {
                listener.onTvAdded(tInfo);
            }
        }
    }

    public static String getDeviceHost(Device device) {
        String deviceIp;
        if (device instanceof RemoteDevice) {
            deviceIp = ((RemoteDeviceIdentity) device.getIdentity()).getDescriptorURL().getHost();
        } else {
            if (device != null && device.getDetails() != null && device.getDetails().getPresentationURI() != null)
                deviceIp = device.getDetails().getPresentationURI().getHost();
            else
                deviceIp = null;
        }
        return deviceIp;
    }

    /**
     * Clearing the reported keys lets the new listener receive every stored device again through
     * fillDeviceByListener. The listener is written through "this" but lives in a static field.
     */
    public void bind(DeviceListener listener, ServiceType serviceType) {
        reportedDeviceKeys.clear();
        deviceEntries.clear();
        this.listener = listener;
        listenerServiceType = serviceType;
        LOGGER.info("bind DeviceSearchService");
    }

    /**
     * A call from a listener that is no longer the bound one is ignored. listenerServiceType keeps
     * its value.
     */
    public void unbind(DeviceListener listener) {
        if (this.listener == listener) {
            reportedDeviceKeys.clear();
            this.listener = null;
            deviceEntries.clear();
            LOGGER.info("unbind DeviceSearchService");
        }
    }

    /**
     * The id a paired receiver is stored under is its UDN.
     */
    public static String getDeviceId(Device device) {
        return device.getIdentity().getUdn().getIdentifierString();
    }

    /**
     * Resumes the UPnP registry paused with the screen and searches again.
     */
    public void resume() {
        DlnaManager.getInstance().resumeService();
        searchDevice();
    }

    /**
     * The listener is told the device is unpaired even if it was not paired, and it gets a null
     * deviceInfo.
     */
    public void unpairDevice(String deviceId) {
        try {
            if (MirrorApplication.getInstance().isPairedDevice(deviceId))
                MirrorApplication.getInstance().removePairedDeviceById(deviceId);
            if (listener != null) {
                listener.onPairStateChanged(deviceId, false, null);
            }
        } catch (Exception e) {
            LOGGER.error("unpairDeviceById Exception:" + e.toString());
        }
    }

    /**
     * Listeners are registered before the address is chosen, so they stay registered if that step
     * throws. An enabled hotspot takes precedence over a LAN connection; with neither, no address
     * is set.
     */
    private void registerCallbacks() {
        DlnaManager.getInstance().addListener(this);
        NetworkMonitor.getInstance().addConnectivityListener(this, false);
        NetworkMonitor.getInstance().addApListener(this, false);
        try {
            NetworkMonitor netMonitor = NetworkMonitor.getInstance();
            if (netMonitor.isApEnabled()) {
                String apAddress = netMonitor.getApIp();
                DlnaManager.getInstance().setIpAddress(apAddress);
            } else if (netMonitor.isLanConnected()) {
                String connectedIp = netMonitor.getConnectedIp();
                DlnaManager.getInstance().setIpAddress(connectedIp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "set ip exception:" + e.toString());
        }
    }

    @Override
    public void onDeviceAdded(Device device) {
        try {
            if (device.getIdentity().getUdn().getIdentifierString().equalsIgnoreCase(MirrorApplication.getInstance().getClientId()))
                return;
            String localIP = NetworkMonitor.getInstance().getConnectedIp();
            String curIp = getDeviceHost(device);
            if (TextUtils.equals(curIp, localIP))
                return;

            Log.d(tag, "onDeviceAdded ip:" + curIp + " device name : " + device.getDetails().getFriendlyName());

            ServiceType serviceType = null;
            // Stops at the first TV or AV transport service. If none matches, serviceType is left
            // as the last service's type, or null when there are none. For example, services [X,
            // Y] with neither matching leave Y, which falls to the final else and adds a
            // RemoteTvInfo entry.
            for (org.jupnp.model.meta.Service ser : device.findServices()) {
                Log.d(tag, "device_info service name : " + ser.getServiceType());
                serviceType = ser.getServiceType();
                if (serviceType != null && (serviceType.equals(DlnaManager.tvServiceType) || serviceType.equals(DlnaManager.avTransportType))) {
                    Log.d(tag, "device_info service name : " + ser.getServiceType() + " find correct one");
                    break;
                }
            }

            boolean isRoku = false;
            String appId = null;
            String ip = null, port = null;
            // For isRokuDevice matches, the app list is fetched over HTTP from the descriptor's
            // host and port. If parseAppId finds an id, the device is treated as AV transport
            // whatever services it listed.
            if (isRokuDevice(device)) {
                isRoku = true;
                String url = null;
                if (device.getIdentity() instanceof RemoteDeviceIdentity) {
                    RemoteDeviceIdentity identity = (RemoteDeviceIdentity) device.getIdentity();
                    ip = identity.getDescriptorURL().getHost();
                    port = String.valueOf(identity.getDescriptorURL().getPort());
                    url = "http://" + ip + ":" + port + "/query/apps";
                } else {
                    ip = device.getDetails().getPresentationURI().getHost();
                    port = String.valueOf(device.getDetails().getPresentationURI().getPort());
                    url = "http://" + ip + ":" + port + "/query/apps";
                }
                HttpURLConnection rokuConn = null;
                try {
                    URL rokuUrl = new URL(url);
                    rokuConn = (HttpURLConnection) rokuUrl.openConnection();
                    rokuConn.setRequestMethod("GET");
                    rokuConn.connect();
                    int resCode = rokuConn.getResponseCode();
                    if (resCode == HttpURLConnection.HTTP_OK) {
                        String rokuDeviceInfo = HttpUtils.readBody(rokuConn);
                        appId = parseAppId(rokuDeviceInfo);

                        if (appId != null)
                            serviceType = DlnaManager.avTransportType;
                    }
                } catch (Exception e) {
                    LOGGER.error("onDeviceAdded GET Exception FriendlyName:" + device.getDetails().getFriendlyName() + " content:" + e.toString());
                } finally {
                    if (rokuConn != null)
                        rokuConn.disconnect();
                }
            }
            if (serviceType != null) {
                if (serviceType.equals(DlnaManager.avTransportType)) {
                    SearchDeviceItem item = new SearchDeviceItem(device);
                    // This check is case-sensitive, unlike the lowercase check in isRokuDevice. A
                    // name that passes isRokuDevice can therefore get no app id, IP or port here.
                    if (item.getDeviceName().contains("Roku")) {
                        item.setDeviceAppId(appId);
                        item.setDeviceIp(ip);
                        item.setDevicePort(port);
                    }
                    LOGGER.info("onDeviceAdd add that for  AV_TRANSPORT_SERVICE: " + item.getDeviceName());
                    synchronized (searchDeviceItems) {
                        searchDeviceItems.add(item);
                    }
                    // Reported only when the bound listener asked for AV transport; the IP plus
                    // device-id key keeps a device from being reported twice.
                    if (listener != null && listenerServiceType.equals(DlnaManager.avTransportType)) {
                        String deviceKey = makeDeviceKey(getDeviceHost(device), item.getDeviceId());
                        if (reportedDeviceKeys.add(deviceKey)) {
                            listener.onDeviceFound(device);
                        }
                    }
                    // Devices that passed isRokuDevice never become RemoteTvInfo entries on any
                    // branch.
                    if (!isRoku) {
                        addDeviceEntry(device);
                    }
                } else if (serviceType.equals(DlnaManager.tvServiceType)) {
                    // TV-service devices are not put in searchDeviceItems; handleClient decides
                    // whether and how they are listed.
                    TargetDeviceInfo deviceInfo = new TargetDeviceInfo(device, serviceType);
                    handleClient(deviceInfo);

                } else {
                    if (!isRoku) {
                        addDeviceEntry(device);
                    }
                }
            } else {
                if (!isRoku) {
                    addDeviceEntry(device);
                }
            }
        } catch (Exception e) {
            if (device != null) {
                LOGGER.error("onDeviceAdded Exception FriendlyName:" + device.getDetails().getFriendlyName() + " content:" + e.toString());
            } else {
                LOGGER.error("onDeviceAdded device is null, Exception:" + e.toString());
            }
        }
    }

    /**
     * Walks the XML and, for each app start tag, takes the first attribute as the id and the tag's
     * text as the name. Attributes are read by position, not by name. It returns the id of the
     * last app whose name contains the searched text, or null if none matches or parsing fails.
     */
    private String parseAppId(String response) {
        String appId = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(response));
            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG
                        && xmlPullParser.getName().equals("app")) {
                    String id = xmlPullParser.getAttributeValue(0);
                    String type = xmlPullParser.getAttributeValue(1);
                    String version = xmlPullParser.getAttributeValue(2);
                    String name = xmlPullParser.nextText();
                    if (name.contains("1001 TVs")
                    ) {
                        appId = id;
                    }

                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appId;
    }

    /**
     * Case-insensitive substring test on the friendly name. An exception, such as missing details,
     * counts as no match.
     */
    public static boolean isRokuDevice(Device device) {
        if (device == null)
            return false;
        try {
            String deviceName = device.getDetails().getFriendlyName().toLowerCase();
            if (deviceName.contains("roku"))
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onDeviceRemoved(Device device) {
        if (device == null)
            return;
        try {
            String deviceIp = getDeviceHost(device);
            try {
                Log.d(tag, "onDeviceRemoved:" + deviceIp + " name:" + device.getDetails().getFriendlyName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            org.jupnp.model.meta.Service[] services = device.findServices();
            for (org.jupnp.model.meta.Service service : services) {
                if (service.getServiceType().equals(DlnaManager.avTransportType)) {
                    synchronized (searchDeviceItems) {
                        for (int i = 0; i < searchDeviceItems.size(); i++) {
                            if (((SearchDeviceItem) searchDeviceItems.get(i)).getDeviceIp().equals(deviceIp)) {
                                searchDeviceItems.remove(i);
                                String deviceKey = makeDeviceKey(getDeviceHost(device), device.getIdentity().getUdn().getIdentifierString());
                                reportedDeviceKeys.remove(deviceKey);
                                break;
                            }
                        }
                    }
                    break;
                }
            }

            // Indexes are collected first so the list is not changed while it is being scanned.
            ArrayList<Integer> removeIndexes = new ArrayList();
            for (int i = 0; i < targetDeviceInfos.size(); i++) {
                TargetDeviceInfo info = (TargetDeviceInfo) targetDeviceInfos.get(i);
                if (info != null && info.getDevice() != null) {
                    String curDeviceIp = getDeviceHost(info.getDevice());
                    if (curDeviceIp != null && curDeviceIp.equals(deviceIp))
                        removeIndexes.add(i);
                }
            }

            // remove from the highest index down so earlier removals don't shift later ones
            Collections.reverse(removeIndexes);
            for (Integer i : removeIndexes)
                targetDeviceInfos.remove(i.intValue());

            if (this.listener != null) {
                Log.d(tag, "mListener onDeviceRemoved:" + deviceIp);
                this.listener.onDeviceLost(device);
                if (!TextUtils.isEmpty(getDeviceHost(device)))
                    listener.onTvRemoved(new RemoteTvInfo(null, getDeviceHost(device)));
            }
        } catch (Exception e) {
            LOGGER.error("onDeviceRemoved Exception:" + e.toString());
        }
    }

    @Override
    public void onDevicesCleared() {
        Log.d(tag, "onClearAllDevices");
        try {
            synchronized (targetDeviceInfos) {
                targetDeviceInfos.clear();
            }
            synchronized (reportedDeviceKeys) {
                reportedDeviceKeys.clear();
            }
            synchronized (searchDeviceItems) {
                searchDeviceItems.clear();
            }
            if (listener != null)
                listener.onClearAll();
        } catch (Exception e) {
            e.toString();
            LOGGER.error("onClearAllDevices Exception:" + e.toString());
        }
        Log.d(tag, "onClearAllDevices...");
    }

    public void checkAndRestartUpnpService() {
        Log.d(tag, "CheckAndRestartUPNPService, mDeviceManager is null: " + (deviceManager == null));
        if (deviceManager != null) {
            deviceManager.restartIfStale();
        }
    }

    @Override
    public void onConnectStatusChanged(boolean isConnected) {
        LOGGER.info("connect status changed:" + isConnected);
        if (isConnected) {
            deviceManager.start();
        } else {
            onDevicesCleared();
        }
    }

    /**
     * Replays stored AV transport items to the listener after a bind, skipping keys it already
     * received. For any other listener type nothing is replayed, and the end message is logged
     * only in that case because the AV branch returns early.
     */
    public void fillDeviceByListener() {
        LOGGER.info("start fill device by listener:" + listenerServiceType);
        if (listenerServiceType == null)
            return;
        try {
            if (listenerServiceType.equals(DlnaManager.avTransportType)) {
                synchronized (searchDeviceItems) {
                    for (SearchDeviceItem item : (ArrayList<SearchDeviceItem>) searchDeviceItems) {
                        synchronized (reportedDeviceKeys) {
                            if (listener != null) {
                                String deviceKey = makeDeviceKey(item.getDeviceIp(), item.getDeviceId());
                                if (reportedDeviceKeys.add(deviceKey)) {
                                    listener.onDeviceFound(item.getDevice());
                                }
                            }

                        }
                    }
                }
                return;
            }
        } catch (Exception e) {
            LOGGER.error("FillStreamingDevice Exception:" + e.toString());
        }
        LOGGER.info("fill device end");
    }

    /**
     * Replays stored TV-service receivers to the listener. A null or empty list means no filter;
     * for example, a list holding only the TV client type replays just the entries whose
     * TargetInfo has that type.
     */
    public void fetchTargetDeviceList(ArrayList arrayList) {
        try {
            for (int i = 0; i < targetDeviceInfos.size(); i++) {
                TargetDeviceInfo info = (TargetDeviceInfo) targetDeviceInfos.get(i);
                if (info != null) {
                    if (info.getServiceType().equals(DlnaManager.tvServiceType)) {
                        if (arrayList != null && arrayList.size() != 0) {
                            if (arrayList.contains(info.getTargetInfo().getClientType())) {
                                if (listener != null)
                                    listener.onTargetDeviceInfo(info);
                            }
                        } else {
                            if (listener != null)
                                listener.onTargetDeviceInfo(info);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("fetchTargetDeviceList Exception:" + e.toString());
        }
    }

    public String makeDeviceKey(String ip, String deviceUdn) {
        return ip + " # " + deviceUdn;
    }


    /**
     * Builds an invocation of the named action on the given service. On success the action's
     * output map is converted by TargetInfo.fromUpnp and passed to handleInfo. Failure handling is
     * left to subclasses. Being an inner class, each instance needs an enclosing
     * DeviceSearchService.
     */
    public abstract class ActionCallbackBase extends ActionCallback {
        public ActionCallbackBase(org.jupnp.model.meta.Service tvServiceType, String getConnectionInfo) {
            super(new ActionInvocation(tvServiceType.getAction(getConnectionInfo)));
        }

        @Override
        public void success(ActionInvocation invocation) {
            TargetInfo info = TargetInfo.fromUpnp(invocation.getOutputMap(), MirrorApplication.getInstance());
            handleInfo(invocation, info);
        }

        public abstract void handleInfo(ActionInvocation actionInvocation, TargetInfo info);
    }

    @Override
    public void onApChanged(boolean enabled, String ssid, String ip) {
        LOGGER.info("onApStatusChanged   : " + enabled + " ip:" + ip);
        DlnaManager.getInstance().setIpAddress(ip);
        onDevicesCleared();
        if (enabled)
            DlnaManager.getInstance().restartService();
    }

    /**
     * Implemented by the single client passed to bind; unbind with the same object stops the
     * callbacks.
     */
    public interface DeviceListener {

        void onDeviceFound(Device device);

        void onDeviceLost(Device device);

        void onClearAll();

        void onIpChanged(String ip);

        void onTvAdded(RemoteTvInfo tvInfo);

        void onTvRemoved(RemoteTvInfo tvInfo);

        void onPairStateChanged(String deviceId, boolean isPaired, TargetDeviceInfo deviceInfo);

        void onTargetDeviceInfo(TargetDeviceInfo deviceInfo);
    }
}
