/*
 * Runs the TV-side connection server: one accept thread listens on a TCP port and reads the first
 * line of each incoming socket to pick how to serve it. "ScreenMirror:<key>" sockets become the
 * single mirror SocketHandler, "AudioMirror"/"AppAudioMirror" and "MicAudioMirror" sockets become
 * the two AudioSocketHandlers, and anything else is handled as a one-shot HTTP request for
 * pairing, file transfer, stop, cancel or device info. Packages from the mirror handler come back
 * through onPackage and are run on a single worker thread, with replies queued through sendReply.
 * Pairing spans two threads: the pair request's socket is parked in httpWriter/httpSocket under
 * httpLock until a PairResult event arrives on the EventBus. State changes go to StateListeners,
 * and a semaphore lets network events wake the accept loop early after a failure.
 */
package app.audio;

import analytics.AnalyticsManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.AgreeInfo;
import com.obtazo.swiftlink.mirror.entity.CurrentDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.fileTransfer.FileTransferManager2;
import com.obtazo.swiftlink.mirror.service.model.TVReceiverInfo;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import fi.iki.elonen.NanoHTTPD;
import app.message.DisconnectMessage;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorStatus;
import app.mirror.PackageHandler;
import app.mirror.PackageListener;
import app.mirror.PackageProcessor;

import app.network.AppConstants;
import app.network.CommonUtils;
import app.network.DeviceInfo2;
import app.network.JsonUtil;
import app.network.MirrorStopEvent;
import app.network.Provider2;
import app.network.PairAnswer;
import app.network.PairCancelEvent;
import app.network.PairMessage;
import app.network.PairResult;
import app.network.PairType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Connection state moves between Idle (no usable server socket), Accepting (listening), Connected
 * (mirror socket running) and Disconnected (mirror handler reported an error), each change fanned
 * out to StateListeners. init() must run before sends do anything, since sendRequest and sendReply
 * check the running flag.
 */
public class SocketCore implements PackageListener, SocketThread.ErrorListener, Provider2.ConnectivityListener, Provider2.HotspotListener {
    /**
     * Only used as the longest wait after accept() fails, so the loop retries at least every 30
     * seconds even if no wake signal comes.
     */
    private final long           ackTimeoutMs;
    private       AcceptThread   acceptThread;
    /**
     * Base port; the accept loop adds one before each bind, so the first server socket binds 6001.
     * stopAcceptThread resets it to 6000.
     */
    private       int            port;
    private       Logger         logger;
    private       Provider2 networkManager;

    private AtomicBoolean running;
    /**
     * Writer and socket of the pairing request still waiting for the user's answer; both are read
     * and replaced only under httpLock, and null means nothing is pending.
     */
    PrintWriter        httpWriter;
    Socket             httpSocket;
    private final Object httpLock = new Object();
    private final CopyOnWriteArraySet<StateListener> listeners;
    private final Executor            executor;
    private RequestRepository mainRequestHandler;
    private RequestRepository mirrorRequestHandler;
    /**
     * Port the server socket is actually bound to, as reported by getServerPort; stays 0 until the
     * first bind succeeds.
     */
    private AtomicInteger localPort;
    private AtomicReference<ConnectionState> state;

    private AtomicReference<ErrorType>   closeReason;
    /**
     * Starts with no permits; signalWake adds one and waitForPermit takes one, so a wake sent
     * while nobody waits makes the next wait return at once.
     */
    private Semaphore             wakeSemaphore;
    private SocketHandler         mirrorHandler;
    private AudioSocketHandler    audioHandler;
    private AudioSocketHandler    micAudioHandler;
    private ServerSocket          serverSocket;
    /**
     * Static and overwritten by every accepted socket, mirror, audio or HTTP, so it holds the IP
     * of the most recent peer.
     */
    private static String         clientAddress;
    /**
     * Each handler slot has its own lock so replacing the mirror handler never blocks the audio or
     * mic handlers.
     */
    private final Object          socketLock;
    private final Object          audioLock;
    private final Object          micAudioLock;
    private       AudioPackageHandler callback;
    /**
     * Fair lock serializing startAcceptThread and stopAcceptThread so a start and a stop cannot
     * interleave on acceptThread and serverSocket.
     */
    private ReentrantLock stateLock;

    public SocketCore() {
        this.ackTimeoutMs = 30000;
        this.port = 6000;
        this.logger = Logger.getLogger("SocketCore_4TV");
        this.running = new AtomicBoolean(false);
        this.listeners = new CopyOnWriteArraySet<>();
        // One worker thread, so feedback callbacks and package processing run one at a time in
        // submission order.
        this.executor = Executors.newFixedThreadPool(1);
        this.localPort = new AtomicInteger(0);
        this.state = new AtomicReference<>(ConnectionState.Idle);
        this.closeReason = new AtomicReference<>(ErrorType.Ok);
        this.wakeSemaphore = new Semaphore(0);
        this.mainRequestHandler = new RequestRepository(this);
        this.mirrorRequestHandler = new RequestRepository(this);
        this.socketLock = new Object();
        this.audioLock = new Object();
        this.micAudioLock = new Object();
        this.networkManager = Provider2.getInstance();
        this.stateLock = new ReentrantLock(true);
    }

    public static String getClientAddress() {
        return clientAddress;
    }

    @SneakyThrows
    public static String encodeForHeader(String source) {
        if (source == null) {
            return "null";
        }
        if (source != null && source.contains("\n")) {
            source = source.replace("\n", "");
        }
//        字符串中含有控制字符或非ASCII字符（如中文）时才采用URLEncoder.encode()的编码方式
        int len = source.length();
        // Any control or non-ASCII character encodes the whole string, not just that character;
        // for example "Café TV" becomes "Caf%C3%A9+TV", while "Living Room" is returned unchanged.
        for (int i = 0; i < len; i++) {
            char c = source.charAt(i);
            if (c <= 0x1f || c >= 0x7f) {
                source = URLEncoder.encode(source, "UTF-8"); // 使用UTF-8编码
                break;
            }
        }
        return source;
    }

    /**
     * Reads one line a byte at a time so that no byte past the newline is taken from the stream,
     * which the caller then hands on to a handler. CR bytes are dropped and LF ends the line. For
     * example "ScreenMirror:abc\r\n" yields "ScreenMirror:abc". Returns an empty string if nothing
     * was read before the stop.
     */
    private String readLine(BufferedInputStream br) {
        if (br == null) {
            return null;
        }
        StringBuilder all = new StringBuilder();
        do {
            try {
                byte[] buf = new byte[1];
                try {
                    // The return value is ignored; at end of stream read returns -1 and leaves the
                    // fresh, zero-filled buffer untouched, so the zero check below is what ends
                    // the loop.
                    br.read(buf, 0, 1);
                    String temp = new String(buf, StandardCharsets.US_ASCII);
                    if (buf[0] == (byte) '\n') {
                        break;
                    } else if (buf[0] == 0) {
                        break;
                    } else if (buf[0] != '\r') {
                        all.append(temp);
                    }
                    // Caps the line at the value of AppConstants.defaultPort characters so a peer
                    // that never sends a newline cannot grow the builder without bound.
                    if (all.length() > AppConstants.defaultPort) {
                        break;
                    }
                } catch (Exception exx) {
                    logger.error("read Exception:" + exx.toString());
                    break;
                }
            } catch (Exception ex) {
                logger.error("readLine Exception:" + ex.toString());
                break;
            }
        } while (true);
        return all.toString();
    }

    private void setState(ConnectionState newState) {
        this.setStateAndNotify(newState, ErrorType.Ok);
    }

    /**
     * Listeners are called synchronously on whichever thread changes the state; the copy-on-write
     * set lets listeners add or remove themselves during this loop.
     */
    private void setStateAndNotify(ConnectionState newState, ErrorType newErrorType) {
        this.state.set(newState);
        this.closeReason.set(newErrorType);
        for (SocketCore.StateListener listener : this.listeners) {
            listener.onStateChanged(newState, newErrorType);
        }

    }

    public static void setClientAddress(String address) {
        clientAddress = address;
    }

    /**
     * Detaches the listeners before stopping, so a handler being shut down can no longer deliver
     * packages or events to this object; the lock keeps a concurrent replacement from racing the
     * null-out.
     */
    private void stopAudioSocketHandler(boolean gracefully) {
        logger.debug("stopAudioSocketHandler  ");
        synchronized (audioLock) {
            if (audioHandler != null) {
                audioHandler.setListener(null);
                audioHandler.setEventListener(null);
                audioHandler.stop(gracefully);
                audioHandler = null;
                logger.debug("mAudioSocketHandler stopped");
            }
        }
        logger.debug("stopAudioSocketHandler  end");
    }

    private void stopMicAudioSocketHandler(boolean gracefully) {
        logger.debug("stopMicAudioSocketHandler  ");
        synchronized (micAudioLock) {
            if (micAudioHandler != null) {
                micAudioHandler.setListener(null);
                micAudioHandler.setEventListener(null);
                micAudioHandler.stop(gracefully);
                micAudioHandler = null;
                logger.debug("mMicAudioSocketHandler stopped");
            }
        }
        logger.debug("mMicAudioSocketHandler  end");
    }

    /**
     * Clearing the error listener first matters: otherwise the stop could reach onError and flip
     * the state after the caller has set it.
     */
    private void stopSocketHandler(boolean gracefully) {
        synchronized (socketLock) {
            if (mirrorHandler != null) {
                logger.debug("stopSocketHandler");
                mirrorHandler.setListener(null);
                mirrorHandler.setErrorListener(null);
                mirrorHandler.stop(gracefully);
                mirrorHandler = null;
            }
        }
    }


    /**
     * Expects the whole header line, e.g. "Name: Caf%C3%A9+TV", and returns it URL-decoded as
     * "Name: Café TV"; the caller splits off the value afterwards. Null or empty input, or an
     * unsupported encoding, gives an empty string.
     */
    public static String decodeName(String source) {
        String s = "";
        if (source != null && !source.equals("")) {
            try {
                s = new String(source.getBytes(), "UTF-8");
                s = URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                s = "";
            }
        }
        return s;
    }


    /**
     * A positive timeout waits at most that long and otherwise waits indefinitely; the result of
     * tryAcquire and any interrupt are ignored, so callers always proceed after the wait.
     */
    private void waitForPermit(long timeoutMillis) {
        try {
            if (timeoutMillis > 0L) {
                this.wakeSemaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
            } else {
                this.wakeSemaphore.acquire();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call after init does any work; it stops the accept loop and the mirror
     * handler and unregisters from network events.
     */
    public void destroy() {
        synchronized (this) {
            if (this.running.get()) {
                this.logger.debug("destroy start");
                this.running.set(false);
                this.stopAcceptThread();
                this.stopSocketHandler(false);
                this.networkManager.removeConnectivityListener(this);
                this.networkManager.removeHotspotListener(this);
                this.logger.debug("destroy end");
            }
        }
    }

    /**
     * Drops the current mirror connection and goes back to Accepting; the server socket and accept
     * thread keep running.
     */
    public void disconnect() {
        this.logger.debug("disconnect");

        this.stopSocketHandler(false);

        this.setState(ConnectionState.Accepting);
    }

    public ErrorType getCloseReason() {
        return this.closeReason.get();
    }

    public int getServerPort() {
        return this.localPort.get();
    }

    public ConnectionState getState() {
        return this.state.get();
    }

    /**
     * The synchronized block and running flag make repeated init calls harmless until destroy
     * resets the flag.
     */
    public void init() {
        synchronized (this) {
            if (!this.running.get()) {
                this.logger.debug("init start");
                this.running.set(true);
                this.startAcceptThread();

                this.networkManager.addConnectivityListener(this, true);
                this.networkManager.addHotspotListener(this, true);

                this.logger.debug("init end");
            }
        }
    }

    /**
     * Called on network recovery and after a pairing answer is sent, so an accept loop waiting out
     * a failure retries at once.
     */
    public void signalWake() {
        this.wakeSemaphore.release();
    }

    /**
     * A new listener at once receives the current state and close reason, so it does not have to
     * wait for the next change; adding the same listener again does nothing.
     */
    public void addListener(SocketCore.StateListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
            listener.onStateChanged(this.getState(), this.getCloseReason());
        }
    }


    /**
     * Requests are queued only while a mirror handler exists and reports itself connected;
     * otherwise the request is silently dropped and no feedback will arrive for it.
     */
    public void sendRequest(PackageHandler request) {
        if (this.running.get()) {
            synchronized (this.socketLock) {
                if (this.mirrorHandler != null && this.mirrorHandler.isConnected()) {
                    this.mainRequestHandler.addRequest(request);
                    this.mirrorHandler.releaseSend();
                }
            }
        }
    }


    /**
     * Unlike sendRequest, a reply needs only an existing handler, not a connected one; releaseSend
     * is called after the reply is queued.
     */
    public void sendReply(PackageHandler reply) {
        if (this.running.get()) {

            synchronized (this.socketLock) {
                if (this.mirrorHandler != null) {
                    this.mainRequestHandler.addResponse(reply);
                    this.mirrorHandler.releaseSend();

                }
            }

        }
    }

    public void setCallback(AudioPackageHandler callback) {
        this.callback = callback;
    }

    /**
     * Also sets running, so the loop can start even when called without init.
     */
    public void startAcceptThread() {
        this.stateLock.lock();
        try {
            if (this.acceptThread == null) {
                this.running.set(true);
                this.acceptThread = new AcceptThread();
                this.acceptThread.setName("SocketServer-Thread");
                this.acceptThread.start();
            }
        } catch (Exception e) {
            String stackTrace = Log.getStackTraceString(e);
            logger.info("startAcceptThread error , stack trace : " + stackTrace);
        } finally {
            stateLock.unlock();
        }

    }

    /**
     * Closing the server socket makes a blocked accept() throw, and clearing running makes the
     * loop exit. The join waits at most 2 seconds, after which the fields are cleared even if the
     * thread is still alive.
     */
    public void stopAcceptThread() {
        stateLock.lock();
        try {
            if (this.acceptThread != null && this.acceptThread.isAlive()) {
                this.logger.debug("join accept thread start");
                this.acceptThread.interrupt();
                this.running.set(false);
                try {
                    if (this.serverSocket != null) {
                        this.serverSocket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    this.acceptThread.join(2000L);
                    // Resetting the base port means the next start binds 6001 again, unless the
                    // join above was interrupted.
                    this.port = 6000;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                this.acceptThread = null;
                this.serverSocket = null;

                this.logger.debug("join accept thread end");
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void onError(ErrorType errorType, TVReceiverInfo receiverInfo) {
        if (ErrorType.Ok != errorType && ErrorType.TargetClosed != errorType) {

            this.setStateAndNotify(ConnectionState.Disconnected, errorType);

            AnalyticsManager.getInstance().sendEvent(new DisconnectMessage(receiverInfo).build(), NeroMessage.EVENT_CONNECT_TARGET_FAIL);
        } else {

            this.setState(ConnectionState.Accepting);
        }
    }

    @Override
    public void onPackage(PackageProto.PackageEntity packageEntity, boolean priority) {
        PackageProto.EntityType type = packageEntity.getType();
        PackageProto.FeedbackEntity feedback;
        if (PackageProto.EntityType.Feedback == type) {
            try {
                feedback = PackageProto.FeedbackEntity.parseFrom(packageEntity.getContent());
                byte[] requestId = feedback.getRequestId().toByteArray();
                if (requestId != null && requestId.length > 0) {

                    this.logger.debug("Get feedback, request id:" + CommonUtils.bytesToUuid(requestId) + " type:" + feedback.getType() + " error:" + feedback.getError() + " message:" + feedback.getMessage());
                    // removeMatching takes the handler out of the repository, so a duplicate
                    // feedback for the same id finds nothing and is only logged.
                    final PackageHandler handler = this.mainRequestHandler.removeMatching(requestId);
                    if (handler != null) {
                        this.executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                handler.onFeedback(feedback);
                            }
                        });
                    } else {
                        this.logger.warn("No corresponding sent request");
                    }
                } else {
                    this.logger.error("Empty request id in feedback:" + feedback.toString());
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                this.logger.error("Parse feedback entity failed:" + e.getMessage());
            }

        } else {
            final PackageProcessor processor = ProcessorFactory.createProcessor(type);
            if (processor != null) {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PackageHandler reply = processor.process(packageEntity, priority);
                        if (reply != null) {
                            SocketCore.this.sendReply(reply);
                        }

                    }
                });
            } else {
                this.logger.error("Invalid received processor type:" + type);
            }
        }
    }


    @Override
    public void onHotspotChanged(boolean enabled, String psk, String broadcast) {
        if (enabled) {
            this.signalWake();
        }

    }


    public void removeListener(SocketCore.StateListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }

    }

    @Override
    public void onConnectivityChanged(boolean connected, int type, String address, String ssid) {
        if (this.networkManager.isWifiOrEthernet()) {
            this.signalWake();
        }

    }

    /**
     * Owns the listen-and-dispatch loop and also subscribes to the EventBus for PairResult, which
     * finishes the pairing request parked by this thread's connection workers.
     */
    public class AcceptThread extends Thread {

        @SneakyThrows
        private void sendResponse(Socket skt, PrintWriter writer, NanoHTTPD.Response httpResponse) {
            if (writer != null) {
                try {
                    StringBuilder info = new StringBuilder();
                    info.append("HTTP/1.1 " + httpResponse.getStatus().getDescription() + "\r\n");
                    info.append("Content-Type: " + httpResponse.getMimeType() + "\r\n");
                    info.append("Content-Length: " + httpResponse.getData().available() + "\r\n");
                    info.append("Connection: close\r\n");
                    info.append("\r\n");
                    final String body = readResponseBody(httpResponse);
                    writer.print(info.toString());
                    writer.print(body);
                    writer.flush();
                } catch (Exception ex) {
                    logger.error("exception on sendResponse, Ex = " + ex);
                }
                if (skt != null) {
                    skt.close();
                }
            }
        }

        /**
         * Reads header bytes up to the blank line: any run of four CR/LF bytes, i.e. "\r\n\r\n",
         * ends it, and any other byte resets the count. Each byte is decoded alone as US-ASCII, so
         * non-ASCII bytes turn into replacement characters. It also stops on a zero byte (end of
         * stream) or past the defaultPort-length cap. The first three bytes of the terminator stay
         * in the result.
         */
        private String readHttpHeader2(BufferedInputStream inputStream) {
            if (inputStream == null) {
                return null;
            }
            StringBuilder all = new StringBuilder();
            int rnCount = 0;//遇到\r\n的次数
            try {
                while (true) {
                    byte[] buf = new byte[1];
                    try {
                        inputStream.read(buf, 0, 1); // have to read 1 bite a time, else the next request(content) will be lose !!!
                        String temp = new String(buf, StandardCharsets.US_ASCII);
                        if (buf[0] == (byte) '\n' || buf[0] == (byte) '\r') {
                            rnCount++;
                        } else {
                            rnCount = 0;
                        }
                        if (rnCount == 4) {
                            break;
                        } else if (buf[0] == 0) {
                            break;
                        } else {
                            all.append(temp);
                        }
                        if (all.length() > AppConstants.defaultPort) {
                            break;
                        }
                    } catch (Exception exx) {
                        logger.error("readHttpHeader(line) Exception:" + exx.toString());
                        break;
                    }
                }
            } catch (Exception ex) {
                logger.error("readHttpHeader Exception:" + ex.toString());
            }
            return all.toString();
        }

        /**
         * Same stop rules as readHttpHeader2, but the raw bytes are collected and decoded once as
         * UTF-8, so multi-byte characters such as those in a device name survive intact.
         */
        private String readHttpHeaderUtf8(BufferedInputStream inputStream) {
            if (inputStream == null) {
                return null;
            }
            StringBuilder all = new StringBuilder();
            int rnCount = 0;//遇到\r\n的次数
            try {
                ArrayList<Byte> tempByte = new ArrayList<>();
                while (true) {
                    byte[] buf = new byte[1];
                    try {
                        inputStream.read(buf, 0, 1); // have to read 1 bite a time, else the next request(content) will be lose !!!
                        if (buf[0] == (byte) '\n' || buf[0] == (byte) '\r') {
                            rnCount++;
                        } else {
                            rnCount = 0;
                        }
                        if (rnCount == 4) {
                            break;
                        } else if (buf[0] == 0) {
                            break;
                        } else {
                            tempByte.add(buf[0]);
                        }
                        if (tempByte.size() > AppConstants.defaultPort) {
                            break;
                        }
                    } catch (Exception exx) {
                        logger.error("readHttpHeaderUTF8(line) Exception:" + exx.toString());
                        break;
                    }
                }
                byte[] bytes = new byte[tempByte.size()];
                for (int i = 0; i < tempByte.size(); i++) {
                    bytes[i] = tempByte.get(i);
                }
                all.append(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                logger.error("readHttpHeaderUTF8 Exception:" + ex.toString());
            }
            return all.toString();
        }

        /**
         * Returns the UTF-8 header, trimmed, then "\n\n", then exactly Content-Length body bytes.
         * For example Content-Length: 5 reads five more bytes and leaves anything after them in
         * the stream. The body ends early on a zero byte, and no Content-Length header means no
         * body is read.
         */
        private String readInfoWithUtf8(BufferedInputStream inputStream) {
            SocketCore.this.logger.debug("start readInfoWithUTF8");
            if (inputStream == null) {
                return null;
            }
            StringBuilder all = new StringBuilder();
            try {
                String header = readHttpHeaderUtf8(inputStream);
                final String contentLengthHeader = FileTransferManager2.getHeaderValue(header, "Content-Length");
                all.append(header.trim() + "\n\n");
                if (contentLengthHeader != null && !contentLengthHeader.isEmpty()) {
                    int contentLength = Integer.valueOf(contentLengthHeader);
                    if (contentLength > 0) {
                        ByteArrayOutputStream result = new ByteArrayOutputStream();
                        int len = 0;
                        do {
                            byte[] buf = new byte[1];
                            try {
                                inputStream.read(buf, 0, 1); // have to read 1 bite a time, else the next request(content) will be lose !!!
                                if (buf[0] == 0) {
                                    break;
                                }
                                result.write(buf[0]);
                            } catch (Exception exx) {
                                logger.error("readInfoWithUTF8 - read Exception:" + exx.toString());
                                break;
                            }
                            len++;
                            if (len >= contentLength) {
                                break;
                            }
                        } while (true);
                        all.append(new String(result.toByteArray(), StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception ex) {
                logger.error("readInfoWithUTF8 Exception:" + ex.toString());
            }
            SocketCore.this.logger.debug("end readInfoWithUTF8");
            return all.toString();
        }

        public String getDeviceInfoJson(String userOrAccountId) {
            CurrentDeviceInfo currentDeviceInfo = CurrentDeviceInfo.getCurrentDeviceInfo(userOrAccountId);
            return JsonUtil.toJson(currentDeviceInfo);
        }

        /**
         * Reply sent when the user agrees or the device is already paired: AgreeInfo with this
         * device's uuid and header-encoded name, wrapped in the code/msg/result envelope.
         */
        private String buildAgreeResponse() {
            String userName = MirrorApplication.getInstance().getDeviceName();

            userName = encodeForHeader(userName);
            AgreeInfo agreeInfo = new AgreeInfo(1, MirrorApplication.getInstance().getDeviceUuid(), userName);
            String body = JsonUtil.toJson(agreeInfo);
            return "{ \"code\":0,\"msg\":\"null\", \"result\":" + body + "}";
        }

        /**
         * Starts from a fallback body with the SDK level and the TV client type, and replaces it
         * with the full device info JSON when that can be built.
         */
        private String buildInfoResponse(String userOrAccountId) {
            String body = "{\"os_version\":\"" + Build.VERSION.SDK_INT + "\",\"client_type\":" + ScreenMirrorProto.ClientType.TV.getNumber() + "}";
            try {
                body = getDeviceInfoJson(userOrAccountId);
            } catch (Exception e) {
                logger.error("getBody Exception:" + e.toString());
            }
            return "{ \"code\":0,\"msg\":\"OK\", \"result\":" + body + "}";
        }

        /**
         * Reply used for every outcome other than agree, including a pending request that is
         * superseded or cancelled; it always reports pair_result "0".
         */
        private String buildPairResponse() {
            String userName = MirrorApplication.getInstance().getDeviceName();
            userName = encodeForHeader(userName);
            String body = "{\"pair_result\":\"0\",\"Device-Id\":\"" + MirrorApplication.getInstance().getDeviceUuid() + "\",\"Device-Name\":\"" + userName + "\"}";
            return "{ \"code\":0,\"msg\":\"null\", \"result\":" + body + "}";
        }

        @SneakyThrows
        public String readResponseBody(NanoHTTPD.Response response) {
            InputStream inputStream = response.getData();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            return outputStream.toString("UTF-8");
        }

        @Subscribe(
                threadMode = ThreadMode.ASYNC
        )
        public void onPostResponseEvent(PairResult result) throws IOException {
            logger.debug("onPostResponseEvent");
            String body;
            if (result.answer != PairAnswer.Agree && result.answer != PairAnswer.Paired) {
                body = buildPairResponse();
            } else {
                body = buildAgreeResponse();
            }
            sendHttpResponse(body);
        }

        @SneakyThrows
        private void sendHttpResponse(String body) {
            synchronized (httpLock) {
                if (httpWriter != null) {
                    String allInfo = "HTTP/1.1 200 Ok\r\n" +
                            "Server: AndroidWebServer/1.0\r\n" +
                            "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n" +
                            "Content-Type: application/json; charset=utf-8 \r\n" +
                            "Connection: Close\r\n\r\n";

                    httpWriter.print(allInfo);
                    httpWriter.print(body);
                    httpWriter.flush();
                    httpSocket.close();
                    httpWriter = null;
                    httpSocket = null;
                    signalWake();
                }
            }
        }

        @Override
        public void run() {
            try {
                EventBus.getDefault().register(this);
                logger.debug("AcceptThread start");
                while (SocketCore.this.running.get()) {
                    logger.debug("AcceptThread start:" + port);
                    // A closed or missing socket is rebuilt on the next port. For example 6001
                    // failing makes the following pass try 6002, and the state goes to Idle
                    // meanwhile.
                    if ((serverSocket == null || serverSocket.isClosed()) && SocketCore.this.running.get()) {
                        port = port + 1;
                        logger.debug("create mServerSocket");
                        setState(ConnectionState.Idle);
                        try {
                            serverSocket = new ServerSocket(port);
                            localPort.set(serverSocket.getLocalPort());
                            logger.debug("Server socket created, port:" + localPort.get());
                        } catch (IOException e) {
                            logger.error("new ServerSocket:" + e);
                        }
                    }

                    if (serverSocket != null) {
                        logger.debug("null != mServerSocket");

                        // Moves to Accepting only from Idle, so an active Connected or
                        // Disconnected state is not overwritten on later passes.
                        if (SocketCore.this.getState() == ConnectionState.Idle) {
                            setState(ConnectionState.Accepting);
                        }

                        try {
                            logger.info("Trying to get info");
                            final Socket socket = serverSocket.accept();
                            logger.info("over");
                            // Per-connection worker: the first line read from the socket decides
                            // whether it becomes a long-lived handler or a one-shot HTTP exchange.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    logger.info("mServerSocket.accept()");
                                    try {

                                        socket.setKeepAlive(true);

                                    } catch (SocketException e) {
                                        logger.error("socket.close:" + e.toString());
                                    }

                                    BufferedInputStream inputStream = null;
                                    try {
                                        inputStream = new BufferedInputStream(socket.getInputStream());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        logger.error("socket  BufferedInputStream:" + e.toString());
                                    }
                                    // InetAddress.toString() has the form "host/ip" or "/ip", so
                                    // removing slashes leaves the IP, prefixed by any host name.
                                    String ip = socket.getInetAddress().toString().replace("/", "");
                                    SocketCore.setClientAddress(ip);
                                    String info = readLine(inputStream);
                                    logger.info("got info: " + info);
                                    if (info.startsWith("ScreenMirror")) {
                                        String[] parts = info.split("\\:");
                                        // A "ScreenMirror" line without a colon carries no key and
                                        // the socket is closed; the key is the second
                                        // colon-separated field, e.g. "ScreenMirror:abc" gives
                                        // "abc".
                                        if (parts.length < 2) {
                                            try {
                                                socket.close();
                                            } catch (IOException e) {
                                                logger.error("socket.close:" + e.toString());
                                            }
                                            return;
                                        }

                                        MirrorManager.getInstance().getMirrorState();
                                        // While mirroring is active the stored connection key is
                                        // kept, so a second mirror socket does not take over the
                                        // key used by the /stop check.
                                        if (MirrorManager.getInstance().getMirrorState() != MirrorStatus.Mirroring) {
                                            MirrorManager.getInstance().setConnectionKey(parts[1]);
                                        }

                                        logger.debug("Create socket connection, id:" + parts[1]);

                                        logger.debug("stop ScreenMirror socket before create new one");
                                        // Only one mirror connection is served: the old handler is
                                        // stopped gracefully and pending requests and responses
                                        // are dropped before the new socket's handler starts.
                                        stopSocketHandler(true);
                                        SocketCore.this.mainRequestHandler.clearAll();

                                        synchronized (socketLock) {
                                            // The handler gets the same buffered stream readLine
                                            // used, so bytes already buffered past the first line
                                            // are not lost.
                                            SocketCore.this.mirrorHandler = new SocketHandler(socket, inputStream, mainRequestHandler, info);
                                            SocketCore.this.mirrorHandler.setListener(SocketCore.this);
                                            SocketCore.this.mirrorHandler.setErrorListener(SocketCore.this);
                                            SocketCore.this.mirrorHandler.start();
                                        }
                                        logger.debug("socket start successfully");
                                        setState(ConnectionState.Connected);

                                    } else if (info.startsWith("AudioMirror") || info.startsWith("AppAudioMirror")) {

                                        // Both audio kinds share mirrorRequestHandler, so starting
                                        // either one clears entries queued for the other as well.
                                        logger.debug("stop AppAudioMirror socket before create new one");
                                        stopAudioSocketHandler(true);
                                        SocketCore.this.mirrorRequestHandler.clearAll();
                                        synchronized (audioLock) {
                                            audioHandler = new AudioSocketHandler(socket, inputStream, mirrorRequestHandler, info);
                                            audioHandler.setListener(callback);
                                            audioHandler.start();
                                        }

                                    } else if (info.startsWith("MicAudioMirror")) {
                                        // Matched separately because "MicAudioMirror" does not
                                        // start with "AudioMirror"; it replaces only the mic
                                        // handler.
                                        logger.debug("stop MicAudio socket before create new one");
                                        stopMicAudioSocketHandler(true);
                                        SocketCore.this.mirrorRequestHandler.clearAll();
                                        synchronized (micAudioLock) {
                                            micAudioHandler = new AudioSocketHandler(socket, inputStream, mirrorRequestHandler, info);
                                            micAudioHandler.setListener(callback);
                                            micAudioHandler.start();
                                        }
                                    } else {
                                        // Everything else is read as an HTTP request whose request
                                        // line is info; each branch reads the rest of the request
                                        // itself.
                                        logger.info("Receive http request:" + info);
                                        PrintWriter outputStream = null;
                                        try {
                                            outputStream = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // Pair request: the worker parses the device from the
                                        // headers, answers any earlier pending request, parks this
                                        // socket for the user's answer and posts a PairMessage.
                                        // The socket stays open until onPostResponseEvent or a
                                        // cancel replies.
                                        if (info.startsWith("GET") && info.toLowerCase().contains("/pair")) {
                                            logger.debug("Receive http request, pair info: " + info);
                                            info = readInfoWithUtf8(inputStream);
                                            String[] allItems = info.split("\r\n");
                                            String deviceId = null;
                                            String type = null;
                                            String name = null;
                                            // Keys are found by substring and checked in the order
                                            // Device-Id, Type, Name; a line is stored under the
                                            // first key it contains, and the last such line wins.
                                            for (String line : allItems) {
                                                if (line.contains("Device-Id")) {
                                                    deviceId = line;
                                                } else if (line.contains("Type")) {
                                                    type = line;
                                                } else if (line.contains("Name")) {
                                                    name = line;
                                                }
                                            }

                                            name = decodeName(name);
                                            logger.info("get NAME :" + name);


                                            if (null != deviceId && !TextUtils.isEmpty(name)) {
                                                // Values are split on ": ", so "Device-Id: abc123"
                                                // gives "abc123" at index 1.
                                                String[] deviceIds = deviceId.split("\\: ");
                                                String[] names = name.split("\\: ");
                                                String[] types = type != null ? type.split("\\: ") : new String[0];
                                                int clientType = 0;
                                                // A missing Type line or a non-numeric value leaves
                                                // clientType at 0.
                                                try {
                                                    clientType = Integer.parseInt(types[1]);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                logger.info("name : " + name + "    <----->    " + names[1]);

                                                // The earlier pending request is answered and replaced in one step.
                                                synchronized (httpLock) {
                                                    try {
                                                        sendHttpResponse(buildPairResponse());
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    httpWriter = outputStream;
                                                    httpSocket = socket;
                                                }
                                                // The device's IP is taken from the socket, not from
                                                // the headers.
                                                DeviceInfo2 device = new DeviceInfo2(names[1], deviceIds[1], clientType);

                                                device.setIp(socket.getInetAddress().getHostAddress());
                                                EventBus.getDefault().post(new PairMessage(PairType.PAIR, device));
                                            } else {
                                                // Without both a Device-Id line and a non-empty name
                                                // there is nothing to pair, so the connection is
                                                // closed without a reply.
                                                try {
                                                    socket.close();
                                                } catch (IOException ex) {
                                                    logger.error("socket.close:" + ex.toString());
                                                }
                                            }
                                        } else if ((info.startsWith("GET") || info.startsWith("POST")) && info.toLowerCase().contains("/file/")) {
                                            // Upload chunks read only the header, leaving the
                                            // chunk bytes in the stream for FileTransferManager2
                                            // to consume; other file requests are read in full
                                            // first.
                                            try {
                                                String allMessage;
                                                if (info.toLowerCase().contains("/file/upload/chunk")) {
                                                    allMessage = readHttpHeader2(inputStream);
                                                } else {
                                                    allMessage = readInfoWithUtf8(inputStream);
                                                }

                                                logger.debug("Receive http request - process [file] info: \r\n" + info + "\r\n allMessage = " + allMessage);
                                                NanoHTTPD.Response httpResponse = FileTransferManager2.getInstance().processRequest(info, allMessage, inputStream);
                                                sendResponse(socket, outputStream, httpResponse);
                                            } catch (Exception e) {
                                                logger.error("Exception on process [file] info, ex: " + e);
                                                try {
                                                    socket.close();
                                                } catch (IOException ex) {
                                                    logger.error("socket.close:" + ex.toString());
                                                }
                                            }
                                        } else {
                                            // Stop is honored only when the request text contains
                                            // the current connection key, compared
                                            // case-insensitively.
                                            if (info.startsWith("POST") && info.toLowerCase().contains("/stop")) {
                                                String allMessage = readInfoWithUtf8(inputStream);
                                                String mirrorDeviceId = MirrorManager.getInstance().getConnectionKey();
                                                if (null != allMessage && null != MirrorManager.getInstance().getConnectionKey() && allMessage.toLowerCase().contains(mirrorDeviceId.toLowerCase())) {
                                                    EventBus.getDefault().post(new MirrorStopEvent());
                                                }
                                            }

                                            // Answers any pending pair request with the non-agree
                                            // response before posting the cancel, so the waiting
                                            // client is not left open.
                                            if (info.startsWith("POST") && info.toLowerCase().contains("/paircancelled")) {
                                                if (httpWriter != null) {
                                                    try {
                                                        sendHttpResponse(buildPairResponse());
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                                EventBus.getDefault().post(new PairCancelEvent());
                                            }
                                            // Every remaining request, including stop and cancel,
                                            // gets the device info reply; only GET requests are
                                            // read further for a Device-Id.
                                            String body = buildInfoResponse(null);
                                            if (info.startsWith("GET")) {
                                                String allMessage = readInfoWithUtf8(inputStream);
                                                if (!TextUtils.isEmpty(allMessage)) {
                                                    String[] paras = allMessage.split("\n");
                                                    for (String line : paras) {
                                                        if (!TextUtils.isEmpty(line) && line.contains("Device-Id") && line.contains(":")) {
                                                            // Takes everything after the first colon, trimmed,
                                                            // so "Device-Id: u-42" gives "u-42"; only the first
                                                            // matching line is used.
                                                            int indexofFirstColon = line.indexOf(':');
                                                            String userOrAccountId = line.substring(indexofFirstColon + 1).trim();
                                                            body = buildInfoResponse(userOrAccountId);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            // Content-Length counts UTF-8 bytes of the body,
                                            // matching the writer's encoding.
                                            String allInfo = "HTTP/1.1 200 Ok\r\n" +
                                                    "Server: AndroidWebServer/1.0\r\n" +
                                                    "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n" +
                                                    "Content-Type: application/json\r\n" +
                                                    "Connection: Close\r\n\r\n";
                                            if (outputStream != null) {
                                                outputStream.print(allInfo);
                                                outputStream.print(body);
                                                outputStream.flush();
                                            }

                                            // Each HTTP exchange here is one request per
                                            // connection, matching the "Connection: Close" header.
                                            try {
                                                socket.close();
                                            } catch (IOException ex) {
                                                logger.error("socket.close:" + ex.toString());
                                            }

                                            logger.debug("socket closed successfully info : " + body);
                                        }
                                    }
                                }
                            });
                            thread.start();
                            // On success the loop goes straight back to accept without a wait.
                            continue;
                        } catch (Exception ex) {
                            // An accept failure, including the one caused by closing the socket in
                            // stopAcceptThread, reports SelfNetworkDown and waits up to
                            // ackTimeoutMs or until a wake signal before trying again.
                            logger.error("SelfNetworkDown AcceptThread Exception:" + ex.toString());
                            setStateAndNotify(ConnectionState.Idle, ErrorType.SelfNetworkDown);
                            waitForPermit(ackTimeoutMs);
                            continue;
                        }

                    }
                    // Reached only when binding failed, so the state reports SelfNetworkDown and
                    // the loop retries on the next port without waiting.
                    logger.debug("SelfNetworkDown mSocketServer == null");
                    setStateAndNotify(ConnectionState.Idle, ErrorType.SelfNetworkDown);
                }

                logger.debug("AcceptThread exit");
            } catch (Exception e) {
                logger.error("Exception" + e.toString());
            }
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Receives every state change together with the reason; ErrorType.Ok accompanies normal
     * transitions.
     */
    public interface StateListener {
        void onStateChanged(ConnectionState state, ErrorType errorType);
    }
}
