/*
 * Runs the sending side of a mirroring link over two sockets, one for video and one for audio.
 * VideoSendThread probes the candidate addresses over HTTP, connects the video socket and drains a
 * queue of requests and frames. After the first successful video connect it starts
 * AudioSendThread, which opens the audio socket to the same address and drains audio frames.
 * Producers enqueue through sendVideoFrame, sendAudioFrame and addRequest, then release a
 * semaphore to wake the matching thread. Incoming entities arrive in onPackageEntityReceived, and
 * during a session a broadcast receiver tracks wifi, P2P, hotspot and USB accessory state.
 * setIpAndPort must come before startMirror, and status changes fan out to the registered
 * listeners.
 */
package com.obtazo.swiftlink.mirror.socket;

import analytics.AnalyticsManager;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;
import app.filetransfer.NetRequestUtil;
import app.mirror.AppAudioFrame;
import app.mirror.AudioInfoRequestProcessor;
import app.mirror.RawAudioInfoRequestProcessor;
import app.util.AppUtil;
import app.util.EncodeUtil;
import app.util.JsonUtil;
import app.util.NetworkMonitor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.ClientInfo;
import com.obtazo.swiftlink.mirror.entity.MirrorAudioFrameData;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.ClientType;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.service.model.CheckIpInfo;
import com.obtazo.swiftlink.mirror.service.model.EventConnectFail;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;

import com.obtazo.swiftlink.mirror.socket.impl.PackageEntityListener;
import com.obtazo.swiftlink.mirror.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.RequestProcessor;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * MirrorSocketCore负责管理socket
 *
 */
public class MirrorSocketCore implements PackageEntityListener, SocketThread.StatusListener {

    // 发送超时时间
    private final long sendRetryDelay = 15 * 1000;

    // 连接超时时间
    private final long connectTimeout = 300000000;

    // 发送失败后的等待时间
    private final long retryDelay = 5000;

    // 信号量，用于控制发送
    private Semaphore sendSignal = new Semaphore(0);

    /**
     * Wakes AudioSendThread the way sendSignal wakes the video thread. Releases accumulate, so
     * each release lets one later wait return at once.
     */
    private Semaphore audioSignal = new Semaphore(0);

    /**
     * The constructor passes this object to both setListener and setCallback, so entities received
     * and status changes on the video socket come back into onPackageEntityReceived and
     * onStatusChanged.
     */
    private MirrorSocketHandler videoConnector = new MirrorSocketHandler();

    /**
     * Gets no listener or callback here. Only AudioSendThread connects, sends on and checks it,
     * and stopMirror disconnects it.
     */
    private AudioSocketHandler audioConnector = new AudioSocketHandler();

    /**
     * Set by startMirror, and cleared by stopMirror or by the video thread once its connection is
     * down. Both send threads loop while it holds, and addRequest and addReceivedRequest drop
     * input while it is false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private Logger logger = Logger.getLogger("MirrorSocketCore");

    /**
     * A new pair of threads is created on every startMirror. Only the video thread is started
     * there; the audio thread waits until video connects.
     */
    private VideoSendThread videoThread = null;

    private AudioSendThread audioThread = null;

    /**
     * Holds outgoing requests, responses to peer requests, video frames and resend requests, and
     * matches feedback ids against sent requests.
     */
    private RequestRepository videoSender = new RequestRepository(this);

    /**
     * Used only for audio frames: onAudioFrame fills it, and pollAudioRequest and hasAudioRequests
     * drain it. stopMirror resets it with the video queue.
     */
    private RequestRepository audioSender = new RequestRepository(this);

    /**
     * Pool sized to the processor count. It runs feedback callbacks and processing of peer
     * requests, so the socket that delivered the entity is not held up.
     */
    private final Executor executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    private MessageListener messageListener;

    /**
     * Raw set of SocketThread.StatusListener. Copy-on-write lets notifyStatus iterate while other
     * threads register or unregister, and being a set it keeps one entry per listener.
     */
    private final CopyOnWriteArraySet statusListeners = new CopyOnWriteArraySet();

    /**
     * May hold several candidate addresses separated by '|'. probeIps splits it, and startMirror
     * checks it only for emptiness.
     */
    private AtomicReference ip = new AtomicReference(null);

    /**
     * Zero means unset. startMirror refuses a port of zero or less, and the probe, connect and
     * client-info calls all read the current value.
     */
    private AtomicInteger port = new AtomicInteger(0);

    private AtomicReference targetSsid = new AtomicReference(null);

    // 最新的Socket连接状态
    private AtomicReference socketState = new AtomicReference(ConnectionState.Disconnected);
    /**
     * Written only by notifyStatus, together with socketState. The getters return this pair, and a
     * newly registered listener receives it at once.
     */
    private AtomicReference socketError = new AtomicReference(SocketError.Ok);

    // 网络状态
    private AtomicBoolean wifiConnected = new AtomicBoolean(false);
    /**
     * The four network flags are written only by monitorReceiver. probeIps reads them to recast a
     * failed probe as a local network fault and copies three of them into ProbeResult.
     */
    private AtomicBoolean p2pConnected = new AtomicBoolean(false);
    private AtomicBoolean wifiApEnabled = new AtomicBoolean(false);
    private AtomicBoolean usbConnected = new AtomicBoolean(false);

    // 暂时不用这个
    private InetSocketAddress socketAddress = null;

    // 当前使用的目标ip
    private Pair<String, SocketError> availableIp = null;

    /**
     * Used only to register and unregister monitorReceiver.
     */
    private Context appContext;

    /**
     * Diagnostic fields copied into EventConnectFail when a probe finds no address. lastActionName
     * records every broadcast as action[millis].
     */
    String lastActionName = "";
    /**
     * Same format as lastActionName, but updated only for the five actions the receiver handles.
     */
    String lastSupportActionName = "";
    /**
     * Keeps -10 until the first hotspot broadcast arrives, then holds the raw wifi_state value
     * from it.
     */
    int lastApState = -10;
    boolean lastSetApStateSuccess = false;

    /**
     * Each handled action updates one network flag. Connected, enabled and attached transitions
     * also release the send signal, so a video thread parked in waitSendSignal loops again right
     * away. Disconnect, disable and detach only clear the flag.
     */
    private BroadcastReceiver monitorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.debug("monitor action:" + action);
            String actionWithTime = action + "[" + System.currentTimeMillis() + "]";
            lastActionName = actionWithTime;
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                lastSupportActionName = actionWithTime;

                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // True only when the network is connected and its type is TYPE_WIFI. A connected
                // network of any other type clears the flag.
                wifiConnected.set(networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
                if (wifiConnected.get()) {
                    releaseSendSignal();
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                lastSupportActionName = actionWithTime;

                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                p2pConnected.set(networkInfo.isConnected());
                if (p2pConnected.get()) {
                    releaseSendSignal();
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                lastSupportActionName = actionWithTime;

                // 11: 热点已关闭, 13: 热点已开启
                int state = intent.getIntExtra("wifi_state", 11);
                lastApState = state;

                // Only 13 counts as enabled; any other value, including the default 11, clears the
                // flag and lastSetApStateSuccess.
                wifiApEnabled.set(state == 13);
                if (wifiApEnabled.get()) {
                    lastSetApStateSuccess = true;
                    releaseSendSignal();
                } else {
                    lastSetApStateSuccess = false;
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                lastSupportActionName = actionWithTime;
                usbConnected.set(true);
                releaseSendSignal();
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                lastSupportActionName = actionWithTime;
                usbConnected.set(false);
            }
        }
    };

    /**
     * Only wires the video connector. No thread, socket or receiver exists until startMirror.
     */
    public MirrorSocketCore(Context context) {
        logger.debug("Create MirrorSocketCore start");

        appContext = context;

        videoConnector.setListener(this);
        videoConnector.setCallback(this);

        logger.debug("Create MirrorSocketCore end");
    }

    /**
     * Called from AudioSendThread to ask the peer about audio support. It works only after a probe
     * has stored an address with SocketError.Ok and while the port is positive, and sends one GET
     * with a 2000 ms timeout. It returns null when there is no such address, the request fails, or
     * the server code is not 0.
     */
    private ClientInfo fetchClientInfo() {
        ClientInfo clientInfo = null;

        if (availableIp != null && availableIp.second == SocketError.Ok) {
            String ip = availableIp.first;
            if (!TextUtils.isEmpty(ip) && port.get() > 0) {
                String url = "http://" + ip + ":" + port;

                NetRequestResult response = NetRequestUtil.requestGetWithTimeout(url, null, 1, false, false, 2000);
                if (response.netError == NetErrorType.Ok && response.serverResponse.code == 0) {
                    String json = response.serverResponse.result;
                    logger.info("ClientInfo:" + json);
                    clientInfo = JsonUtil.fromJson(json, ClientInfo.class);
                }
            }
        }

        return clientInfo;
    }

    public SocketError getSocketError() {
        return (SocketError)socketError.get();
    }

    public ConnectionState getSocketState() {
        return (ConnectionState)socketState.get();
    }

    public boolean isRunning() {
        return running.get();
    }

    public void releaseAudioSignal() {
        audioSignal.release();
    }

    public void releaseSendSignal() {
        sendSignal.release();
    }

    /**
     * Pushes the current state and error to a new listener straight away, so it does not wait for
     * the next change. A listener already in the set gets no second push.
     */
    public void registerStatusListener(SocketThread.StatusListener listener) {
        if (listener != null) {
            logger.debug("register Socket Status Listener start");
            if (!statusListeners.contains(listener)) {
                statusListeners.add(listener);

                listener.onStatusChanged(getSocketState(), getSocketError());
            }
            logger.debug("register Socket Status Listener end");
        }
    }

    /**
     * Needs a live connected session. Otherwise the resend is logged and dropped, since no
     * connection exists to carry it.
     */
    public void resendFrame(int frameId, int packageId) {
        if (running.get() && getSocketState() == ConnectionState.Connected) {
            videoSender.resendFrame(frameId, packageId);
            releaseSendSignal();
        } else {
            logger.warn("Resend frame data request abandoned");
        }
    }

    /**
     * Silently dropped unless running and connected. The release wakes AudioSendThread out of
     * waitAudioSignal.
     */
    public void sendAudioFrame(MirrorAudioFrameData mirrorAudioFrameData) {
        if (running.get() && getSocketState() == ConnectionState.Connected) {
            audioSender.onAudioFrame(mirrorAudioFrameData);
            releaseAudioSignal();
        }
    }

    /**
     * Same rule as audio: frames offered before the socket connects are not queued. The release
     * wakes VideoSendThread.
     */
    public void sendVideoFrame(MirrorFrameData frameData) {
        if (running.get() && getSocketState() == ConnectionState.Connected) {
            videoSender.onFrame(frameData);
            releaseSendSignal();
        }
    }

    /**
     * Unlike frames, this needs only running, not a connection. The request stays queued until the
     * video thread connects and takes it from nextRequestToSend.
     */
    public void addRequest(RequestProcessor request) {
        if (running.get()) {
            logger.debug("Mirror request addRequest()");
            videoSender.addRequest(request);
            releaseSendSignal();
        } else {
            logger.warn("Mirror request abandoned");
        }
    }

    /**
     * Queues the reply produced by a ReceivedProcessor. It is called on an executor thread from
     * onPackageEntityReceived.
     */
    void addReceivedRequest(RequestProcessor request) {
        if (running.get()) {
            videoSender.addResponse(request);
            releaseSendSignal();
        } else {
            logger.warn("Socket core is not running!!");
        }
    }

    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    /**
     * Does not restart anything. The new values take effect on the next probeIps or connect by the
     * video thread, or on the next startMirror.
     */
    public void setIpAndPort(String ip, int port, String targetSsid) {
        logger.debug("setIpAndPort synchronized start Thread ID:" + Thread.currentThread().getId());

        // The lock orders this against startMirror and stopMirror. probeIps and fetchClientInfo read
        // the three values without it.
        synchronized(this) {
            this.ip.set(ip);
            this.port.set(port);
            this.targetSsid.set(targetSsid);
        }

        logger.debug("setIpAndPort synchronized end Thread ID:" + Thread.currentThread().getId());
    }

    /**
     * Checks ip and port before taking the lock and returns quietly if either is unusable. Inside
     * the lock it tears down any previous session and then starts a fresh video thread.
     */
    public void startMirror() {
        if (TextUtils.isEmpty((CharSequence) this.ip.get()) || this.port.get() <= 0) {
            logger.error("invalid ip or port:" + this.ip.get() + " " + this.port.get());
            return;
        }

        logger.debug("start synchronized start Thread ID:" + Thread.currentThread().getId());

        synchronized(this) {
            logger.debug("start screen mirror socket, call stop first");

            // Nested synchronized on the same monitor is reentrant, so this call does not block on
            // the lock held here.
            stopMirror();

            // stopMirror waits only 100 ms for the old thread. One still alive after that makes
            // this start give up, and only the error log reports it.
            if (videoThread != null && videoThread.isAlive()) {
                logger.error("start screen mirror socket failed, previous is alive");
            } else {
                logger.debug("start screen mirror socket begin");

                // running must be true before the thread starts, or its while loop would end at
                // once.
                running.set(true);
                videoThread = new VideoSendThread();
                audioThread = new AudioSendThread();
                MirrorController.getInstance().setVideoThreadId(videoThread.getId());
                MirrorController.getInstance().setAudioThreadId(audioThread.getId());

                videoThread.start();

                // Registered only once the thread is running. stopMirror above has already
                // unregistered any previous registration.
                startMonitor();

                logger.debug("start screen mirror socket end");
            }
        }

        logger.debug("start synchronized end Thread ID:" + Thread.currentThread().getId());
    }

    /**
     * Order matters here. It unregisters the receiver, clears running, empties both queues and
     * disconnects both sockets. Then it interrupts and signals the threads so any wait returns,
     * and joins each for at most 100 ms.
     */
    public void stopMirror() {
        logger.debug("stop synchronized start Thread ID:" + Thread.currentThread().getId());

        synchronized(this) {
            if (videoThread != null && videoThread.isAlive()) {
                logger.debug("stop screen mirror socket begin");

                stopMonitor();

                running.set(false);
                videoSender.reset();
                audioSender.reset();
                videoConnector.disconnect();
                audioConnector.disconnect();

                logger.debug("wait send thread");

                try {
                    audioThread.interrupt();
                    videoThread.interrupt();
                    // The releases cover a thread that reaches its wait after the interrupt is
                    // consumed; with running now false it leaves its loop on the next check.
                    releaseSendSignal();
                    releaseAudioSignal();
                    // Bounded joins: either thread may still be running when stopMirror returns,
                    // which is why startMirror checks isAlive again.
                    videoThread.join(100);
                    audioThread.join(100);
                } catch (InterruptedException e) {
                    logger.error("MirrorSocketCore: " + e.toString());
                }

                logger.debug("stop screen mirror socket end");
            } else {
                logger.error("stop screen mirror socket failed, current is dead");
                stopMonitor();
            }
        }

        logger.debug("stop synchronized end Thread ID:" + Thread.currentThread().getId());
    }

    public void unregisterStatusListener(SocketThread.StatusListener listener) {
        if (listener != null) {
            logger.debug("unregister Socket Status Listener start");
            statusListeners.remove(listener);
            logger.debug("unregister Socket Status Listener end");
        }
    }

    /**
     * Handles three cases. Feedback resolves a request this side sent, StopScreenMirror ends the
     * service, and every other type is a peer request handled by a processor from
     * MirrorRequestFactory.
     */
    @Override
    public void onPackageEntityReceived(final PackageProto.PackageEntity entity) {
        PackageProto.EntityType type = entity.getType();

        if (PackageProto.EntityType.Feedback == type) { // 对端返回的反馈信息
            try {
                final PackageProto.FeedbackEntity feedback = PackageProto.FeedbackEntity.parseFrom(entity.getContent());
                byte[] id = feedback.getRequestId().toByteArray();
                // Feedback with an empty request id is ignored, since it cannot match a request.
                if (id != null && id.length > 0) {
                    // matchResponse looks the id up among sent requests. The result goes to the
                    // executor so the request's onResult does not run on the thread that delivered
                    // the entity.
                    final RequestProcessor matched = videoSender.matchResponse(id);
                    if (matched != null) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                matched.onResult(feedback);
                            }
                        });
                    } else if (feedback.getType() == PackageProto.FeedbackType.Received) {
                        feedback.getError();
                        if (messageListener != null) {
                            String message = feedback.getMessage();
                            messageListener.onMessage(message);
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                logger.error("Parse feedback entity failed:" + e.getMessage());
            }
        } else if (PackageProto.EntityType.StopScreenMirror == type) {// 对端请求断开连接
            // Stopping goes through MirrorController rather than stopMirror, so the controller
            // tears down the whole service.
            MirrorController.getInstance().stopMirrorService("MirrorSocketCore-StopScreenMirror");
        } else {
            // The factory returns null for types it does not handle, and those are only logged.
            final ReceivedProcessor processor = MirrorRequestFactory.createRequest(type); // 对端发来的请求
            if (processor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("RECEIVE package entity, id:" + EncodeUtil.bytesToUuid(entity.getId().toByteArray()) +
                                " type:" + entity.getType());

                        // A null reply means the processor had nothing to send back. Otherwise the
                        // reply joins the response queue, or is dropped if the session stopped
                        // meanwhile.
                        RequestProcessor request = processor.onReceived(entity);
                        if (request != null) {
                            MirrorSocketCore.this.addReceivedRequest(request);
                        }
                    }
                });
            } else {
                logger.error("Invalid received processor type:" + type);
            }
        }
    }

    @Override
    public void onStatusChanged(ConnectionState state, SocketError error) {
        notifyStatus(state, error);
    }

    /**
     * Clears the queues of videoSender only. The connection and the audio queue stay as they are.
     */
    public void flushVideo() {
        videoSender.clearQueues();
    }

    /**
     * Used by the video thread after a failed frame send. Its next isConnected check then sees no
     * connection and clears running.
     */
    void resetVideoConnector() {
        videoConnector.disconnect();
    }

    /**
     * Stores the pair before notifying, so a listener that calls getSocketState during the
     * callback sees the new value. Listeners run on the caller's thread, often the video thread.
     */
    private void notifyStatus(ConnectionState state, SocketError error) {
        socketState.set(state);
        socketError.set(error);

        for (Object listener: statusListeners) {
            ((SocketThread.StatusListener) listener).onStatusChanged(state, error);
        }
    }

    private void startMonitor() {
        IntentFilter filter = new IntentFilter();

        // 接受网络连接的信息
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // P2P网络状态
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        // WifiAp状态变化
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

        // USB配件的接入
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);

        // USB配件的断开
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);

        appContext.registerReceiver(monitorReceiver, filter);
    }

    /**
     * Unregistering a receiver that is not registered throws. This is caught and logged so
     * stopMirror can call it in either branch.
     */
    private void stopMonitor() {
        try {
            appContext.unregisterReceiver(monitorReceiver);
        } catch (Exception e) {
            logger.error("stopMonitor" + e);
            e.printStackTrace();
        }
    }

    /**
     * The wait bounds a sleep rather than guarding a resource. A positive timeout waits at most
     * that many ms and ignores whether a permit came, while zero or less blocks until a release.
     */
    private void waitAudioSignal(long timeout) {
        try {
            if (timeout > 0) {
                audioSignal.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } else {
                audioSignal.acquire();
            }
        } catch (InterruptedException e) {
            logger.error("MirrorSocketCore: " + e.toString());
        }
    }

    /**
     * Same contract as waitAudioSignal, but on sendSignal. The video thread passes 15000 ms when
     * its queue is empty and 5000 ms after a failed request send.
     */
    private void waitSendSignal(long timeout) {
        try {
            if (timeout > 0) {
                sendSignal.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } else {
                sendSignal.acquire();
            }
        } catch (InterruptedException e) {
            logger.error("MirrorSocketCore: " + e.toString());
        }
    }

    /**
     * Tries each address up to three rounds and stops at the first that answers an HTTP GET with
     * NetErrorType.Ok and server code 0. Each attempt is recorded in probeResult. A failure is
     * then mapped to a SocketError using the network flags.
     */
    private Pair<String, SocketError> probeIps(ProbeResult probeResult) {
        logger.debug("getAvailableLocalIp Thread ID:" + Thread.currentThread().getId());

        NetErrorType netError = NetErrorType.ClientNetworkFailed;

        String availableIp = null;

        // 可能包含多个以'|'分隔的IP
        String localIp = (String) ip.get();

        int localPort = port.get();

        probeResult.startTimeToCheckIps = System.currentTimeMillis();
        probeResult.ip = localIp;
        probeResult.port = localPort;

        if (!TextUtils.isEmpty(localIp) && localPort > 0) {
            // The pipe is escaped because split takes a regex. A|B gives two candidates, and split
            // never returns null.
            String[] ips = localIp.split("\\|");
            probeResult.ipsCount = ips == null ? 0 : ips.length;

            boolean available = false;

            for (int retry = 0; retry < 3; ++retry) {
                // Timeouts grow by round: 4000, 7000, then 10000 ms. With two usable addresses and
                // no answer, the probe can take 2 × 21 = 42 s.
                int actualTimeout = (retry * 3 + 4) * 1000;
                for (String ip : ips) {
                    String url = "http://" + ip + ":" + localPort;

                    // Link-local addresses starting with 169.254. are skipped and leave no
                    // CheckIpInfo entry.
                    if (!ip.startsWith("169.254.")) {
                        CheckIpInfo pingInfo = new CheckIpInfo();

                        long pingStart = System.currentTimeMillis();
                        NetRequestResult response = NetRequestUtil.requestGetWithTimeout(url, null, 1, false, false, actualTimeout);

                        // Only the last attempt's error survives. If every address is skipped, or
                        // the input is empty, it stays ClientNetworkFailed.
                        netError = response.netError;

                        pingInfo.retry = retry;
                        pingInfo.spendTime = System.currentTimeMillis() - pingStart;
                        pingInfo.url = url;

                        pingInfo.netRequestError = netError.ordinal();
                        pingInfo.responseCode = response.serverResponse == null ?
                                -1 : response.serverResponse.code;

                        probeResult.checkIpInfos.add(pingInfo);

                        if (response.netError == NetErrorType.Ok && response.serverResponse.code == 0) {
                            available = true;
                            availableIp = ip;
                            break;
                        }
                    }
                }

                if (available) {
                    break;
                }
            }
        }

        probeResult.usbConnected = usbConnected.get();
        probeResult.wifiConnected = wifiConnected.get();
        probeResult.wifiApEnabled = wifiApEnabled.get();

        // 根据ip来获取网络状态信息
        if (netError == NetErrorType.ServerNetworkFailed ||
                netError == NetErrorType.NetworkTimeOut) {
            if (TextUtils.equals(localIp, "127.0.0.1")) {
                if (!usbConnected.get()) {
                    netError = NetErrorType.ClientNetworkFailed;
                }
            } else if (!wifiConnected.get() &&
                    !wifiApEnabled.get() &&
                    !p2pConnected.get()) {
                netError = NetErrorType.ClientNetworkFailed;
            }
        }

        probeResult.netRequestError = netError.ordinal();

        // 暂时通过NetError的类型来确定Socket的状态
        SocketError requestStatus = SocketError.Ok;
        if (netError != NetErrorType.Ok) {
            switch (netError) {
                case ClientNetworkFailed:
                    requestStatus = SocketError.ClientNetworkDown;
                    break;
                case ServerNetworkFailed:
                    requestStatus = SocketError.ServerNetworkDown;
                    break;
                case ServerClosed:
                    requestStatus = SocketError.ServerClosed;
                    break;
                default:
                    requestStatus = SocketError.Unknown;
                    break;
            }
        }

        probeResult.socketError = requestStatus.ordinal();

        probeResult.endTimeToCheckIps = System.currentTimeMillis();
        probeResult.availableIp = availableIp;

        logger.debug("getAvailableLocalIp result: " + availableIp + Thread.currentThread().getId());

        // first is null when no address answered. The video thread treats that as a failed probe
        // and reports it.
        return new Pair<String, SocketError>(availableIp, requestStatus);
    }

    /**
     * Receives the text of feedback that matched no sent request and has type Received.
     */
    public interface MessageListener {
        void onMessage(String message);
    }

    /**
     * Owns the video connection. Each pass connects if needed, then sends one request, or one
     * frame if no request is due. The first and last times of connects, retries and sends are kept
     * only for the failure event.
     */
    private class VideoSendThread extends Thread {
        @Override
        public void run() {
            logger.debug("Screen Mirror send thread start Thread ID:" + Thread.currentThread().getId());
            long firstRunTime = System.currentTimeMillis();
            long firstConnectedTime = 0;
            long firstSendPackageTime = 0;
            long lastConnectedTime = 0;
            long lastSendPackageTime = 0;
            long firstRetryConnectTime = 0;
            long lastRetryConnectTime = 0;
            boolean runFirstConnected = true;
            boolean runFirstRetry = true;
            boolean runFirstSend = true;

            // Ends when stopMirror clears running, or when this loop finds the video socket down
            // after its connect step. A failed probe, a failed connect or a failed frame send all
            // clear running and end the session.
            while (running.get()) {
                if (!videoConnector.isConnected()) {
                    logger.debug("reportStatus Connecting");
                    if(runFirstRetry)
                    {
                        firstRetryConnectTime = System.currentTimeMillis();
                        runFirstRetry = false;
                    }
                    else
                    {
                        lastRetryConnectTime = System.currentTimeMillis();
                    }
                    notifyStatus(ConnectionState.Connecting, SocketError.Ok);

                    ProbeResult probeResult = new ProbeResult();
                    // Stored in the shared field, so AudioSendThread and fetchClientInfo use the
                    // address this probe found.
                    availableIp = probeIps(probeResult);
                    // stopMirror may have run during a probe that can last tens of seconds, so the
                    // loop leaves before connecting.
                    if (!running.get()) {
                        break;
                    }

                    if (availableIp.first != null) {
                        logger.debug("getAvailableLocalIp :" + availableIp.first);

                        // The thread's own id is passed along with the chosen address and the
                        // current port.
                        ConnectionState connectResult = videoConnector.connect(availableIp.first, port.get(), getId());
                        if (connectResult == ConnectionState.Connected) {
                            logger.debug("mSocketHandler.connected :");
                            if(runFirstConnected){
                                firstConnectedTime = System.currentTimeMillis();
                                runFirstConnected = false;
                            }
                            else{
                                lastConnectedTime = System.currentTimeMillis();
                            }

                            try {
                                //连接视频成功后创建音频
                                if (!audioThread.isAlive()) {
                                    audioThread.start();
                                }
                            } catch (Exception e) {
                                logger.error("Create audio socket failed:" + e);
                            }
                        } else if (!running.get()) { // 正在运行，则一直重试连接
                            break;
                        }
                    } else {
                        // Socket没连上，收集当前的连接状况并上报
                        EventConnectFail event = new EventConnectFail(NetworkMonitor.getInstance().getConnectedIp(),
                                MirrorController.getInstance().getTargetInfo().getIp(),
                                NetworkMonitor.getInstance().getConnectedSsid(),
                                MirrorController.getInstance().getTargetInfo().getSSID(),
                                MirrorController.getInstance().getTargetInfo().getClientType().name(),
                                MirrorApplication.getInstance().getClientId(),
                                MirrorController.getInstance().getTargetInfo().getVersion(),
                                MirrorController.getInstance().getTargetInfo().getId());

                        event.firstRunTime = firstRunTime;
                        event.firstConnectedTime = firstConnectedTime;
                        event.lastConnectedTime = lastConnectedTime;
                        event.firstRetryConnectTime = firstRetryConnectTime;
                        event.lastRetryConnectTime = lastRetryConnectTime;
                        event.firstSendPackageTime = firstSendPackageTime;
                        event.lastSendPackageTime = lastSendPackageTime;

                        event.lastSetApStateSuccess = lastSetApStateSuccess;
                        event.lastActionName = lastActionName;
                        event.lastSupportActionName = lastSupportActionName;
                        event.lastApState = lastApState;

                        probeResult.fillFailEvent(event);

                        event.isConnected = NetworkMonitor.getInstance().isConnected();
                        event.networkType = NetworkMonitor.getInstance().getConnectionType();
                        event.apIp = NetworkMonitor.getInstance().getApIp();
                        event.apSSID = NetworkMonitor.getInstance().getApSsid();

                        List histories = NetworkMonitor.getInstance().getUpdateHistory();
                        if (histories != null && histories.size() > 0) {
                            event.listAllNetworkUpdateInfo = new CopyOnWriteArrayList<>();
                            event.listAllNetworkUpdateInfo.addAll(histories);
                        }
                        event.mLastNetworkUpdateInfo = NetworkMonitor.getInstance().getLastUpdateInfo();

                        logger.debug("reportStatus Disconnected");
                        // Listeners get the SocketError that probeIps derived, such as
                        // ClientNetworkDown when no local network was up.
                        notifyStatus(ConnectionState.Disconnected, availableIp.second);

                        logger.warn("No available local ip");

                        String.format("PingFailed:Target Wifi:%s IP:%s, Current ssid:%s, IP:%s", targetSsid, ip,
                                NetworkMonitor.getInstance().getApSsid(), NetworkMonitor.getInstance().getConnectedIp());

                        AnalyticsManager.getInstance().sendEvent(event.toJson(), NeroMessage.EVENT_CONNECT_TARGET_FAIL);
                    }
                }

                // Requests take priority over frames. A failed request send waits 5000 ms and
                // keeps the connection, while a failed frame send drops the connection and ends
                // the session below.
                if (videoConnector.isConnected()) {
                    RequestProcessor request = videoSender.nextRequestToSend();
                    if (request != null) {
                        // 发送Request
                        if (videoConnector.send(request.getPackageEntity())) {
                            // markSent is called only after a successful send. After a failed
                            // send, markSent is skipped and the next pass calls nextRequestToSend
                            // again.
                            videoSender.markSent();
                            logger.debug("send request successful:" + request + "\n" + request.getPackageEntity());

                            // Parks only when nothing is pending. Any enqueue or network-up
                            // broadcast releases the semaphore and ends the 15000 ms wait early.
                            if (!videoSender.hasPending()) {
                                // 没有Pending的了，休息
                                waitSendSignal(sendRetryDelay);
                            }
                        } else {
                            logger.debug("send request failed:" + request);
                            // 没有发送成功则睡一会，休息5秒
                            waitSendSignal(retryDelay);
                        }
                    } else {
                        // 不能发送Request，则发送图片数据
                        RequestProcessor processor = videoSender.pollFrame();
                        if (processor != null) {
                            if (!videoConnector.send(processor.getPackageEntity())) {
                                logger.warn("send TCP data failed:");

                                resetVideoConnector();
                            }

                            if (!videoSender.hasPending()) {
                                // 没有Pending的了，休息
                                waitSendSignal(sendRetryDelay);
                            }
                        } else {
                            waitSendSignal(sendRetryDelay);
                        }
                    }
                    // Updated on each connected pass, including passes where nothing was sent and
                    // the thread only waited.
                    if(runFirstSend){
                        firstSendPackageTime = System.currentTimeMillis();
                        runFirstSend = false;
                    }
                    else{
                        lastSendPackageTime = System.currentTimeMillis();
                    }
                } else {
                    // 没有连接的时候停止运行
                    running.set(false);
                }

                // 有可能在上面重置了Connector
                if (!videoConnector.isConnected()) {
                    running.set(false);
                }
            }

            logger.debug("Screen Mirror send video thread exit Thread ID:" + Thread.currentThread().getId());
        }
    }

    /**
     * Sends audio only when the target allows it, then keeps the audio socket connected and drains
     * audio frames. Any failed gate returns at once, and the video session runs on without audio.
     */
    private class AudioSendThread extends Thread {

        @Override
        public void run() {
            logger.info("Audio Mirror send thread start Thread ID:" + Thread.currentThread().getId());

            // With no target info the client type is unknown, so no audio is sent.
            TargetInfo targetInfo = MirrorController.getInstance().getTargetInfo();

            if (targetInfo == null) {
                logger.info("Audio return: targetInfo is null");
                return;
            }

            //Mac的客户端的版本检查
            if (targetInfo.getClientType().equals(ClientType.MAC)) {
                String currentVersion = targetInfo.getVersion();
                // The thread returns when compareVersion("2.0.1", currentVersion) is negative and
                // continues otherwise.
                int compare = AppUtil.compareVersion("2.0.1", currentVersion);
                if (compare < 0) {
                    logger.info("Audio return: Mac version" + currentVersion + " doesn't support audio");
                    return;
                }
                logger.info("Audio : Mac version" + currentVersion);
            }
            //AppleTV的客户端的版本检查
            if (targetInfo.getClientType().equals(ClientType.AppleTV)) {
                String currentVersion = targetInfo.getVersion();
                // Same rule as the check above, against the "1.0.22" string.
                int compare = AppUtil.compareVersion("1.0.22", currentVersion);
                if (compare < 0) {
                    logger.info("Audio return: Apple TV version" + currentVersion + " doesn't support audio");
                    return;
                }
                logger.info("Audio : Apple TV version" + currentVersion);
            }

            //Android or AndroidTV
            if (targetInfo.getClientType().equals(ClientType.TV) || targetInfo.getClientType().equals(ClientType.Android)) {
                // Only an explicit "no audio" answer stops the thread. A failed request returns
                // null, and audio is then still tried.
                ClientInfo clientInfo = fetchClientInfo();
                if (clientInfo != null && !clientInfo.isSupportAudio()) {
                    logger.info("Audio return: old android tv, doesn't support audio");
                    return;
                }
            }

            // Audio also requires the device itself to run API level Q or higher.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                logger.info("Audio return: my SDK_INT < Q");
                return;
            }

            while (running.get()) {

                if (!audioConnector.isConnected()) {
                    logger.info("Audio not connect, connect it now");
                    //音频的连接
                    if (availableIp != null && availableIp.first != null) {
                        String ip = availableIp.first;
                        logger.info("Audio connect:" + ip);
                        // Three connection modes. isAppAudio types use connectAppAudio and then
                        // send an AudioInfoRequestProcessor entity. isNewAndroidData types use
                        // connect and then send a RawAudioInfoRequestProcessor entity. All other
                        // types connect with no info packet.
                        boolean isAppAudio = targetInfo.getClientType().equals(ClientType.AppleTV);

                        isAppAudio = isAppAudio || targetInfo.getClientType().equals(ClientType.MAC);
                        isAppAudio = isAppAudio || targetInfo.getClientType().equals(ClientType.iOS);

                        boolean isNewAndroidData = targetInfo.getClientType().equals(ClientType.PC) || targetInfo.getClientType().equals(ClientType.SamsungTV);
                        isNewAndroidData = isNewAndroidData || ((targetInfo.getClientType().equals(ClientType.TV) || targetInfo.getClientType().equals(ClientType.Android)) && AppUtil.compareVersion("2.17.0.0", targetInfo.getVersion()) >= 0);

                        if (isAppAudio) {//AppleTV, iOS 和MAC
                            ConnectionState connectAudio = audioConnector.connectAppAudio(ip, port.get(), getId());
                            if (connectAudio == ConnectionState.Connected) {
                                logger.info("Audio connect for Apple successfully!");
                                RequestProcessor request = new AudioInfoRequestProcessor();
                                //发送音频的信息
                                audioConnector.send(request.getPackageEntity());
                                logger.info("sendPackage 510 AudioInfo");

                            }
                        } else if (isNewAndroidData) {//新的android, 电脑和SamsungTV
                            ConnectionState connectAudio = audioConnector.connect(ip, port.get(), getId());
                            if (connectAudio == ConnectionState.Connected) {
                                logger.info("Audio connect for new Android TV or PC successfully!");
                                RequestProcessor request = new RawAudioInfoRequestProcessor();
                                //发送音频的信息
                                audioConnector.send(request.getPackageEntity());
                                logger.info("sendPackage 510 AudioInfo");
                            }
                        } else {
                            ConnectionState connectAudio = audioConnector.connect(ip, port.get(), getId());
                            if (connectAudio == ConnectionState.Connected) {
                                logger.info("Audio connect successfully!");
                            }
                        }
                    }
                }

                // A connect can take time, so running is checked again before touching the queue.
                if (!running.get()) {
                    break;
                }

                if (audioConnector.isConnected()) {
                    AppAudioFrame appAudioFrame = audioSender.pollAudioRequest();

                    if (appAudioFrame != null) {
                        boolean sentSuccess = false;

                        // TV and Android clients get the raw package from buildRawPackage, and
                        // every other type gets the framed entity.
                        if (targetInfo.getClientType().equals(ClientType.TV) || targetInfo.getClientType().equals(ClientType.Android)) {
                            sentSuccess = audioConnector.send(appAudioFrame.buildRawPackage());
                        } else {
                            sentSuccess = audioConnector.send(appAudioFrame.getPackageEntity());
                        }
                        if (sentSuccess) {
                            boolean hasPending = audioSender.hasAudioRequests();

                            if (!hasPending) {
                                // 没有Pending的了，休息
                                waitAudioSignal(sendRetryDelay);
                            }
                        }
                    }
                    // This check also runs when no frame was polled or a send failed. An empty
                    // queue then parks the thread until a release or 15000 ms.
                    boolean hasPending = audioSender.hasAudioRequests();

                    if (!hasPending) {
                        // 没有Pending的了，休息
                        waitAudioSignal(sendRetryDelay);
                    }
                }
            }

            logger.debug("Screen Mirror send audio thread exit Thread ID:" + Thread.currentThread().getId());
        }
    }

    /**
     * Diagnostics for one probeIps call. probeIps fills it, and fillFailEvent copies it into the
     * failure event.
     */
    public class ProbeResult {
        // 探测多长时间
        public long startTimeToCheckIps;
        public long endTimeToCheckIps;

        // 探测状态
        public int ipsCount;
        public String ip;
        public int port;
        public boolean usbConnected;
        public boolean wifiConnected;
        public boolean wifiApEnabled;

        public int netRequestError;
        public int socketError;
        public String availableIp;
        /**
         * One entry per HTTP attempt across all rounds. Skipped link-local addresses add none.
         */
        public List<CheckIpInfo> checkIpInfos = new ArrayList<>();

        /**
         * Copies the probe fields onto the event. The attempt list is copied only when non-empty,
         * so an event from a probe with no attempts keeps its own listAllCheckIpInfos.
         */
        public void fillFailEvent(EventConnectFail event) {
            event.ips = ip;
            event.port = port;
            event.ipsCount = ipsCount;
            event.startTimeToCheckIps = startTimeToCheckIps;
            event.endTimeToCheckIps = endTimeToCheckIps;
            event.isUsbConnected = usbConnected;
            event.isWifiConnected = wifiConnected;
            event.isWifiApEnabled = wifiApEnabled;
            event.finalNetRequestError = netRequestError;
            event.finalSocketError = socketError;
            event.finalAvailableIp = availableIp;

            if (checkIpInfos != null && checkIpInfos.size() > 0) {
                event.listAllCheckIpInfos = new ArrayList<>();
                event.listAllCheckIpInfos.addAll(checkIpInfos);
            }
        }
    }
}
