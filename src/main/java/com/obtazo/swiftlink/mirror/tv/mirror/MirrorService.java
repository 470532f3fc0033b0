/*
 * Android Service that acts as the receiving end of screen mirroring. On creation it builds a UPnP
 * LocalDevice exposing the MirrorScreen and TVs services, a SocketCore server, the video frame
 * pool and the audio handler. It also registers for SocketCore state and DlnaManager connection
 * callbacks. Socket states are translated into MirrorStatus and MirrorError and fanned out to
 * status listeners, while mirror info and reassembled frames go to info listeners. Status, error,
 * mirror info and the pending request id sit in atomic references, and listeners sit in
 * copy-on-write sets, so registration and dispatch may happen on different threads. Clients bind
 * through LocalBinder to reach this instance.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;

import app.audio.AudioPackageHandler;
import app.audio.ConnectionState;
import app.audio.ErrorType;
import app.audio.SocketCore;
import app.network.AppConstants;
import app.network.CommonUtils;
import app.network.Provider2;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.upnp.MirrorScreen;
import com.obtazo.swiftlink.mirror.tv.upnp.TVs;

import dlna.DlnaManager;

import frame.FrameData;
import mirrordata.RestartVideoCodecRequest;
import mirrordata.StopTargetMirrorRequest;

import mirror.render.AudioPlayer;

import app.mirror.FeedbackHandler;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;

public class MirrorService extends Service implements SocketCore.StateListener, DlnaManager.ConnectStatusListener {

    public static Object lock = new Object();
    private final Logger logger = Logger.getLogger("MirrorService_4TV");
    private final AtomicReference mirrorStatus = new AtomicReference(MirrorStatus.Idle);
    private final AtomicReference mirrorError = new AtomicReference(MirrorError.Ok);
    private final AtomicReference mirrorInfo = new AtomicReference();
    /**
     * Id of the request that delivered the latest mirror info; beginMirror takes it once to send
     * the reply.
     */
    private final AtomicReference pendingRequestId = new AtomicReference();
    /**
     * Copy-on-write sets let dispatch iterate a snapshot while listeners are added or removed
     * concurrently.
     */
    private final CopyOnWriteArraySet statusListeners = new CopyOnWriteArraySet();
    private final CopyOnWriteArraySet infoListeners = new CopyOnWriteArraySet();

    private final CopyOnWriteArraySet frameListeners = new CopyOnWriteArraySet();
    private SocketCore socketCore;
    private DlnaManager dlnaController;
    private LocalDevice upnpDevice;
    private MirrorFramePool framePool;
    private AudioPackageHandler audioFramePool;
    private ScreenMirrorProto.ClientInfo clientInfo;
    private Provider2 prefs = Provider2.getInstance();
    /**
     * Public; within this class it is only cleared, in reportMirrorInfoChanged and
     * restartVideoCodec.
     */
    public ScreenMirrorProto.MirrorInfoEntity lastMirrorInfo = null;
    private String sessionKey = "";
    /**
     * True until onCreate and again from onDestroy; isStopped reports it.
     */
    private boolean destroyed = true;

    /**
     * Uses the application's client id as the UDN, the app logo as a 48x48 PNG icon, and binds the
     * two annotated service classes, each with its own DefaultServiceManager. Any exception yields
     * null, and addUpnpDevice and removeUpnpDevice then skip the DLNA step.
     */
    private LocalDevice createUpnpDevice() {
        LocalDevice localDevice = null;
        try {
            DeviceIdentity deviceIdentity = new DeviceIdentity(UDN.valueOf(MirrorApplication.getInstance().getClientId()));
            UDADeviceType deviceType = new UDADeviceType("1001TVs");
            DeviceDetails deviceDetails = new DeviceDetails(MirrorApplication.getInstance().getDeviceName(), new ManufacturerDetails("Example Vendor"), new ModelDetails("1001 TVs Phone Receiver", "Android phone screen receiver", "1.0"));
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.app_logo);
            ByteArrayOutputStream logoStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
            logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, logoStream);
            Icon icon = new Icon("image/png", 48, 48, 8, "logo", logoStream.toByteArray());

            logger.info("Create UPNP device MirrorScreen " );
            LocalService mirrorService = new AnnotationLocalServiceBinder().read(MirrorScreen.class);
            mirrorService.setManager(new DefaultServiceManager(mirrorService, MirrorScreen.class));

            logger.info("Create UPNP device TVs "  );
            LocalService tvsService = new AnnotationLocalServiceBinder().read(TVs.class);
            tvsService.setManager(new DefaultServiceManager(tvsService, TVs.class));

            LocalService[] services = {mirrorService, tvsService};
            logger.info("Create UPNP device successfully!");
            localDevice = new LocalDevice(deviceIdentity, deviceType, deviceDetails, icon, services);
        } catch (Exception e) {
            logger.error("Create UPNP device failed:" + e.toString());
            return null;
        }
        return localDevice;
    }

    void removeMirrorInfoListener(MirrorInfoListener mirrorInfoListener) {
        if (mirrorInfoListener != null) {
            this.infoListeners.remove(mirrorInfoListener);
        }
    }

    void removeMirrorStatusListener(MirrorStatusListener listener) {
        if (listener != null) {
            this.statusListeners.remove(listener);
        }
    }

    @Override
    public void onStateChanged(ConnectionState status, ErrorType error) {
        logger.info("onSocketStatusChanged status:" + status + "  Error:" + error);
        // Maps by ordinal, so ConnectionState and ErrorType must list their constants in the same
        // order as MirrorStatus and MirrorError; an ordinal past the end throws
        // ArrayIndexOutOfBoundsException.
        reportMirrorStatusChanged(MirrorStatus.values()[status.ordinal()], MirrorError.values()[error.ordinal()]);
    }

    /**
     * The device is published, and mirroring marked true, only when the DLNA service is connected
     * and the device was created. The socket accept thread starts in either case.
     */
    public void addUpnpDevice() {
        logger.info("addUpnpDevice");
        if ((this.dlnaController != null) && (this.dlnaController.isServiceConnected()) && (this.upnpDevice != null)) {
            MirrorManager.getInstance().setMirroring(true);
            this.dlnaController.addLocalDevice(this.upnpDevice);
        }
        if (this.socketCore != null) {
            this.socketCore.startAcceptThread();
        }
    }



    public boolean isStopped() {
        return this.destroyed;
    }

    /**
     * Reverse of addUpnpDevice: unpublishes under the same conditions, then stops the accept
     * thread if the socket exists.
     */
    public void removeUpnpDevice() {
        if ((this.dlnaController != null) && (this.dlnaController.isServiceConnected()) && (this.upnpDevice != null)) {
            MirrorManager.getInstance().setMirroring(false);
            this.dlnaController.removeLocalDevice(this.upnpDevice);
        }

        if (this.socketCore != null) {
            this.socketCore.stopAcceptThread();
        }
    }



    @Override
    public void onConnectStatusChanged(boolean isConnect) {
        logger.info("onDLNAConnectStatusChanged , isConnect : " + isConnect);
        // Only a connect publishes the device; a disconnect is just logged.
        if (isConnect) {
            addUpnpDevice();
        }
    }

    public ScreenMirrorProto.ClientInfo getClientInfo() {
        return this.clientInfo;
    }

    ScreenMirrorProto.VideoCapabilities getVideoCapabilities() {
        // Throws NullPointerException until setClientInfo has stored the peer's info from the
        // client-info exchange.
        return this.clientInfo.getVideoCapabilities();
    }

    ConnectionInfo buildConnectionInfo() {
        ConnectionInfo connectionInfo  = new ConnectionInfo();
        String ipList = null;
        // With a hotspot on, the list is the site-local address followed by the connection address
        // when there is one; otherwise it is the connection address alone.
        if (this.prefs.isHotspotEnabled()) {
            if (this.prefs.getConnectionIp() != null)
                ipList = this.prefs.getSiteLocalIp() + "|" + this.prefs.getConnectionIp();
            else
                ipList = this.prefs.getSiteLocalIp();
        }
        else {
            ipList = this.prefs.getConnectionIp();
        }

        // Rebuild the '|' separated address list, skipping addresses already contained
        if (ipList != null)
        {
            String ips[] = ipList.split("\\|");
            ipList = "";
            for (String ip : ips) {
                // Example "A|B|A": A is appended because the list is empty, B is not yet contained
                // so "|B" is appended, and the second A is found in "|A|B|" and skipped, giving
                // "A|B".
                if ((ipList.length() == 0) || (("|" + ipList + "|").contains("|" + ip + "|")))
                {
                    if (!("|" + ipList + "|").contains("|" + ip + "|"))
                    {
                        ipList += ip;
                    }
                }
                else {
                    ipList +=  '|' + ip;
                }
            }

        }

        connectionInfo.setIp(ipList);

        String ssid;
        // The SSID follows the same hotspot choice as the addresses, so the QR code pairs matching
        // network and address.
        if (this.prefs.isHotspotEnabled()) {
            ssid = this.prefs.getHotspotSsid();
        } else {
            ssid = this.prefs.getConnectionSsid();
        }
        connectionInfo.setSSID(ssid);

        // Relies on socketCore having been created in onCreate.
        connectionInfo.setPort(getSocketPort());
        connectionInfo.setVersion(CommonUtils.getAppVersionName(this));
        connectionInfo.setName(MirrorApplication.getInstance().getDeviceName());
        connectionInfo.setRequiredPhoneVersion(AppConstants.version);
        connectionInfo.setId(MirrorApplication.getInstance().getDeviceUuid());
        return connectionInfo;
    }

    MirrorError getMirrorError() {
        return (MirrorError) this.mirrorError.get();
    }

    MirrorFramePool getFramePool() {
        return this.framePool;
    }

    int getSocketPort() {
        return this.socketCore.getServerPort();
    }

    MirrorStatus getMirrorStatus() {
        return (MirrorStatus) this.mirrorStatus.get();
    }

    void beginMirror() {
        // getAndSet(null) consumes the id, so a second call for the same info logs an error
        // instead of replying twice.
        ByteString requestId = (ByteString) this.pendingRequestId.getAndSet(null);
        if (requestId != null) {
            this.socketCore.sendReply(new FeedbackHandler(requestId));
        } else {
            this.logger.error("Empty mirror begin request id");
        }
    }

    public void addFrameListener(FrameListener frameListener) {
        if ((frameListener != null) && (!this.frameListeners.contains(frameListener)))
            this.frameListeners.add(frameListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.destroyed = false;
        logger.info("onCreate");
        this.dlnaController = DlnaManager.getInstance();
        this.upnpDevice = createUpnpDevice();
        logger.info("create UpnpDevices " + this.upnpDevice);
        // The listener is added before init, so state changes raised during init already reach
        // onStateChanged.
        this.socketCore = new SocketCore();
        socketCore.addListener(this);
        logger.info("mSocketCore init " );
        socketCore.init();
        logger.info("mSocketCore init... ");

        framePool = new MirrorFramePool(this);

        logger.info("AudioPlayer init " );
        AudioPlayer.getInstance().initTrack();
        logger.info("AudioPlayer init... ");

        // Built after the audio track is initialised and installed as the socket's callback for
        // audio packages.
        audioFramePool = new AudioPackageHandler(this);
        socketCore.setCallback(audioFramePool);
        logger.info("setAudioFramePool... ");

        // Registered last, so a connect callback reaching addUpnpDevice finds the device and
        // socket already made.
        this.dlnaController.addListener(this);
        logger.info("onCreate ... ");
    }


    @Override
    public void onDestroy() {
        logger.debug("onDestroy start");
        // Set first so isStopped reports true while teardown runs. removeUpnpDevice stops the
        // accept thread before the socket is destroyed.
        this.destroyed = true;
        super.onDestroy();
        removeUpnpDevice();
        this.dlnaController.removeListener(MirrorService.this);
        this.socketCore.removeListener(MirrorService.this);
        this.socketCore.destroy();
        logger.debug("onDestroy end");
    }

    /**
     * Lets bound clients in the same process call the service directly through getService.
     */
    class LocalBinder extends Binder {
        LocalBinder() {
        }

        MirrorService getService() {
            return MirrorService.this;
        }
    }

    /**
     * Receives frames passed to dispatchFrameToFrameListeners; the frame pool feeds info
     * listeners, not these.
     */
    public interface FrameListener {
        void onFrame(FrameData frameData);
    }

    public interface MirrorInfoListener {
        void onFrame(FrameData frameData);
        void onMirrorInfoChanged(ScreenMirrorProto.MirrorInfoEntity mirrorInfoEntity);
    }

    public interface MirrorStatusListener {
        void onMirrorStatusChanged(MirrorStatus mirrorStatus, MirrorError mirrorError);
    }

    /**
     * A new listener at once gets the current mirror info, if any, so late registrants catch up. A
     * listener already present is neither added again nor replayed.
     */
    void addMirrorInfoListener(MirrorInfoListener infoListener) {
        this.logger.info("registerMirrorInfoListener");
        if ((infoListener != null) && (!this.infoListeners.contains(infoListener)))
        {
            this.infoListeners.add(infoListener);
            ScreenMirrorProto.MirrorInfoEntity mirrorInfoEntity = (ScreenMirrorProto.MirrorInfoEntity)this.mirrorInfo.get();
            this.logger.info("registerMirrorInfoListener mirrorInfoEntity:" + mirrorInfoEntity);
            if (mirrorInfoEntity != null){
                infoListener.onMirrorInfoChanged(mirrorInfoEntity);
            }
        }
    }

    /**
     * A new listener at once receives the current status and error; duplicates are ignored without
     * a replay.
     */
    void addMirrorStatusListener(MirrorStatusListener listener) {
        if ((listener != null) && (!this.statusListeners.contains(listener)))
        {
            this.statusListeners.add(listener);
            listener.onMirrorStatusChanged(getMirrorStatus(), getMirrorError());
        }
    }


    /**
     * Delivers synchronously on the caller's thread, in the set's iteration order.
     */
    public void dispatchFrameToFrameListeners(FrameData frameData) {
        Iterator iterator = this.frameListeners.iterator();
        while (iterator.hasNext())
            ((FrameListener)iterator.next()).onFrame(frameData);
    }

    /**
     * Called by MirrorFramePool while it holds its own lock.
     */
    void dispatchFrameToInfoListeners(FrameData frameData) {
        Iterator iterator = this.infoListeners.iterator();
        while (iterator.hasNext()) {
            ((MirrorInfoListener)iterator.next()).onFrame(frameData);
        }
    }

    /**
     * Info and request id are stored before any notification, so later registrations and
     * beginMirror see them even when no listener is told now.
     */
    void reportMirrorInfoChanged(ScreenMirrorProto.MirrorInfoEntity mirrorInfoEntity, ByteString requestId) {
        this.logger.info("reportMirrorInfoChanged");
        this.mirrorInfo.set(mirrorInfoEntity);
        this.pendingRequestId.set(requestId);
        this.logger.info("mMirrorInfoListeners  size:" + this.infoListeners.size());
        // Info listeners are only notified while a status listener is registered
        if (this.statusListeners.size() > 0)
        {
            Iterator iterator = this.infoListeners.iterator();
            while (iterator.hasNext())
            {
                MirrorInfoListener listener = (MirrorInfoListener)iterator.next();
                this.logger.info("reportMirrorInfoChanged-->onMirrorInfoChanged");
                listener.onMirrorInfoChanged(mirrorInfoEntity);
            }
        }
        else
        {
            // Without status listeners, the stored lastMirrorInfo is also dropped.
            this.lastMirrorInfo = null;
        }

    }

    void reportMirrorStatusChanged(MirrorStatus status, MirrorError error)
    {
        StringBuilder message = new StringBuilder().append("reportMirrorStatusChanged status:").append(status).append("  Error:").append(error).append("; mMirrorStatus.get() = ");    Object currentStatus;
        if (this.mirrorStatus == null) {
            currentStatus = "NULL";
        } else {
            currentStatus = this.mirrorStatus.get();
        }
        this.logger.info(message.append(currentStatus).toString());
        // Any status other than Mirroring clears the stored info, so a listener registering later
        // does not receive stale info.
        if (MirrorStatus.Mirroring != status) {
            this.mirrorInfo.set(null);
        }

        logger.info("set status:" + status);
        this.mirrorStatus.set(status);
        this.mirrorError.set(error);
        Iterator iterator = this.statusListeners.iterator();
        while (iterator.hasNext())
            ((MirrorStatusListener)iterator.next()).onMirrorStatusChanged(status, error);
    }

    /**
     * Called from ExchangeClientInfoProcessor with the peer's ClientInfo.
     */
    void setClientInfo(ScreenMirrorProto.ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }


    /**
     * Clears lastMirrorInfo before asking the peer, over the socket, to restart its video codec.
     */
    void restartVideoCodec() {
        this.logger.info("Restart Video Codec");
        this.lastMirrorInfo = null;
        this.socketCore.sendRequest(new RestartVideoCodecRequest());
    }



    /**
     * Clears the application's mirroring flag and drops the socket connection to the peer.
     */
    void resetMirror() {
        MirrorApplication.getInstance().setMirroring(false);
        this.socketCore.disconnect();
    }

    /**
     * Asks the peer over the socket to stop mirroring; no local state changes here.
     */
    void stopTargetMirror() {
        this.logger.info("Stop Target Mirror Screen");
        this.socketCore.sendRequest(new StopTargetMirrorRequest());
    }

    public void removeFrameListener(FrameListener frameListener) {
        if (frameListener != null)
            this.frameListeners.remove(frameListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after it is killed; the intent, which
        // may then be null, is not used.
        return START_STICKY;
    }



}
