/*
 * Runs a TCP server that sorts each accepted connection by its first line and either hands it to a
 * long-lived handler or answers it as a small HTTP request. The handlers are one package channel
 * for mirroring and two audio channels, and the HTTP requests cover pairing, stop, pair-cancel and
 * info. The accept loop runs on its own thread, creates the server socket when there is none, and
 * serves each client on a fresh thread. Packages arriving on the mirroring channel reach
 * onPackage, which either completes a queued request by its id or runs a processor on a
 * single-worker executor and queues the reply. init must run before queueRequest and sendResponse
 * do anything, and destroy stops the thread and the handlers; network and access-point callbacks
 * release a semaphore that wakes the loop after an accept failure.
 */
package app.request;

import android.os.Build;

import app.mirror.PackageHandler;
import app.mirror.PackageListener;
import app.mirror.PackageProcessor;
import analytics.AnalyticsManager;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorStatus;
import com.obtazo.swiftlink.mirror.tv.model.EventConnectFail;
import com.obtazo.swiftlink.mirror.tv.socket.SocketError;
import com.obtazo.swiftlink.mirror.tv.socket.SocketStatus;
import com.obtazo.swiftlink.mirror.tv.util.AppConstants;
import com.obtazo.swiftlink.mirror.tv.util.CommonUtils;
import com.obtazo.swiftlink.mirror.tv.util.EventResponseMessage;
import com.obtazo.swiftlink.mirror.tv.util.Events;
import com.obtazo.swiftlink.mirror.tv.util.NetworkUtil;
import com.obtazo.swiftlink.mirror.tv.util.PairCancelledEvent;
import com.obtazo.swiftlink.mirror.tv.util.PeerAddress;
import com.obtazo.swiftlink.mirror.tv.util.RequestEnvelope;
import com.obtazo.swiftlink.mirror.tv.util.StopMirrorEvent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Takes four listener roles at once: package and error callbacks from the mirroring handler, and
 * connection and access-point callbacks from NetworkUtil, which it uses to wake the accept loop.
 */
public class SocketServer implements PackageListener, SocketThread.ErrorListener, NetworkUtil.ConnectionListener, NetworkUtil.ApListener {
    private final long retryDelayMs = 30000;
    /**
     * Taken from NetworkUtil.getInstance in the constructor; init registers this object for
     * connection and access-point callbacks and destroy removes both registrations.
     */
    private NetworkUtil connectionManager;
    /**
     * Static, so it is shared by every instance; it holds the address of the most recently
     * accepted client of any kind, with the leading slash stripped.
     */
    private static String clientAddress;


    /**
     * Gets every status and error pair after it has been stored, on whichever thread called
     * notifyStatus (the accept thread, a client thread or a handler's error callback).
     */
    public interface StatusListener {
        public void onStatusChanged(SocketStatus status, SocketError error);
    }

    private Logger logger = Logger.getLogger("SocketCore_4TV");
    private ServerSocket serverSocket;
    /**
     * Makes init and destroy act only once each per cycle, keeps the accept loop going, and gates
     * queueRequest and sendResponse.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private AcceptThread acceptThread;
    /**
     * Incremented before each bind, so the first server socket is on 6001; if that bind fails, the
     * next loop pass tries 6002, and a socket recreated after being closed also moves up one port.
     */
    private int serverPort = 6000;
    /**
     * Copy-on-write, so notifyStatus can iterate while listeners are added or removed on other
     * threads; being a set, a listener is held at most once.
     */
    private final CopyOnWriteArraySet<StatusListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * One worker thread, so feedback callbacks and processor runs from onPackage execute one at a
     * time in the order they were submitted, off the handler's reading thread.
     */
    private final Executor executor = Executors.newFixedThreadPool(1);
    /**
     * Records the port actually bound, for getLocalPort; it stays 0 until the first successful
     * bind.
     */
    private AtomicInteger localPort = new AtomicInteger(0);
    private AtomicReference<SocketStatus> status;
    private AtomicReference<SocketError> lastError;
    /**
     * Starts with no permits. It is released by network and access-point callbacks and after a
     * held pair response is sent, and taken only by waitAcceptSignal. Permits accumulate, so a
     * release with nobody waiting lets the next wait return at once.
     */
    private Semaphore acceptSignal;
    /**
     * Shared with the mirroring SocketHandler; it holds outgoing requests awaiting feedback as
     * well as responses to send.
     */
    private RequestRepository requestQueue;
    /**
     * One queue shared by both audio handlers, so failAll for either channel also fails what is
     * pending for the other.
     */
    private RequestRepository audioRequestQueue;
    private SocketHandler socketHandler;
    private AudioSocketHandler appAudioHandler;
    private AudioSocketHandler micAudioHandler;
    private AudioFramePacketHandler listener;
    /**
     * socketLock guards socketHandler, appAudioLock guards appAudioHandler and micAudioLock guards
     * micAudioHandler, so each channel can be replaced without blocking the others.
     */
    private final Object socketLock;
    private final Object appAudioLock;
    private final Object micAudioLock;

    /**
     * The pair-request connection held open until a user decision arrives; it is set and cleared
     * only inside the AcceptThread monitor (sendHttpResponse and the pair branch).
     */
    PrintWriter responseWriter;
    Socket responseSocket;

    /**
     * Encode the string so HTTP can get the unicode string
     */
    private static String encodeHeaderValue(String value)
            throws UnsupportedEncodingException {
        // A null name becomes the literal text "null" in the JSON built from it.
        if (value == null) {
            return "null";
        }
        // Newlines are removed before the check, so they never trigger encoding and never appear
        // in the output.
        value = value.replace("\n", "");
        final int length = value.length();
        // Returns the value unchanged when every char is printable ASCII (32 to 126). At the first
        // char outside that range, the whole string is URL-encoded as UTF-8 and the scan stops;
        // for example "Living Room é" becomes "Living+Room+%C3%A9", since URLEncoder also turns
        // spaces into "+".
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            if (ch > 31 && ch < 127) {
                ;
            } else {
                value = URLEncoder.encode(value, "UTF-8");
                break;
            }
        }
        return value;
    }

    /**
     * Only sets up state (Idle, Ok, no semaphore permits, empty queues); nothing listens until
     * init.
     */
    public SocketServer() {
        this.status = new AtomicReference<>(SocketStatus.Idle);
        this.lastError = new AtomicReference<>(SocketError.Ok);
        this.acceptSignal = new Semaphore(0);
        this.requestQueue = new RequestRepository(this);
        this.audioRequestQueue = new RequestRepository(this);
        this.socketLock = new Object();
        this.appAudioLock = new Object();
        this.micAudioLock = new Object();
        connectionManager = NetworkUtil.getInstance();

    }

    /**
     * Reads the header lines up to the blank line, then a body of Content-Length bytes; either may
     * arrive after the request line.
     */
    private String readRequest(BufferedInputStream in) {
        this.logger.info("start readInfo");
        if (in == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            int contentLength = 0;
            // Stops at the first empty line. readLine also returns "" at end of stream, so a
            // client that closes early ends the header loop instead of hanging it.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                sb.append(line).append("\r\n");
                // The header name is matched without regard to case, and the value is whatever
                // follows the 15-char prefix: "Content-Length: 42" gives " 42", trimmed to 42. A
                // value that fails to parse lands in the catch below, and the text read so far is
                // returned.
                if (line.toLowerCase().startsWith("content-length:")) {
                    contentLength = Integer.parseInt(line.substring(15).trim());
                }
            }
            // The blank separator line is put back, so callers splitting on CRLF see the headers,
            // an empty entry, then the body.
            sb.append("\r\n");
            byte[] body = CommonUtils.readExactBytes(in, contentLength);
            if (body != null) {
                // The body is decoded as US-ASCII and appended after the separator; callers such
                // as the /stop branch search this combined text.
                sb.append(new String(body, StandardCharsets.US_ASCII));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.logger.info("end readInfo");
        return sb.toString();
    }


    private String readLine(BufferedInputStream in) {
        if (in == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        try {
            while (true) {
                try {
                    // A new one-byte array each pass means that when read hits end of stream and
                    // stores nothing, head[0] stays 0, so end of stream and a NUL byte both end
                    // the line below.
                    byte[] head = new byte[1];

                    in.read(head, 0, 1);
                    String data = new String(head, StandardCharsets.US_ASCII);


                    if (head[0] == '\n' || head[0] == 0) {
                        break;
                    }
                    //Windows style return: \r\n, just skip the \r
                    if (head[0] != '\r') {
                        b.append(data);
                    }

                    //stop once the line exceeds the maximum length
                    if (b.length() > AppConstants.maxCount) {
                        break;
                    }
                } catch (Exception e) {
                    logger.error("read Exception:" + e.toString());
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("readLine Exception:" + e.toString());
        }
        return b.toString();
    }

    /**
     * The values are stored before any listener runs, so a listener that calls getStatus or
     * getError sees the new pair.
     */
    private void notifyStatus(SocketStatus status, SocketError error) {
        this.status.set(status);
        this.lastError.set(error);
        Iterator<StatusListener> iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            StatusListener listener = iterator.next();
            listener.onStatusChanged(status, error);
        }

    }

    /**
     * The listeners are detached before stop so a handler that is shutting down delivers nothing
     * more to this server; wait is passed on to the handler's stop.
     */
    private void stopAudioHandler(boolean wait) {
        logger.debug("stopAudioSocketHandler  ");
        synchronized (this.appAudioLock) {
            if (this.appAudioHandler != null) {
                this.appAudioHandler.setListener(null);
                this.appAudioHandler.setErrorListener(null);
                this.appAudioHandler.stop(wait);
                this.appAudioHandler = null;
                logger.debug("mAudioSocketHandler stopped");
            }
        }
        logger.debug("stopAudioSocketHandler  end");
    }

    /**
     * Same teardown as the app-audio channel, under its own lock, so stopping one audio channel
     * leaves the other running.
     */
    private void stopMicAudioHandler(boolean wait) {
        logger.debug("stopMicAudioSocketHandler  ");
        synchronized (this.micAudioLock) {
            if (this.micAudioHandler != null) {
                this.micAudioHandler.setListener(null);
                this.micAudioHandler.setErrorListener(null);
                this.micAudioHandler.stop(wait);
                this.micAudioHandler = null;
                logger.debug("mMicAudioSocketHandler stopped");
            }
        }
        logger.debug("mMicAudioSocketHandler  end");
    }

    /**
     * The error listener is detached first, so stopping the handler does not call back into
     * onError and change the status.
     */
    private void stopSocketHandler(boolean wait) {
        synchronized (this.socketLock) {
            if (this.socketHandler != null) {
                this.logger.debug("stopSocketHandler");
                this.socketHandler.setPackageListener(null);
                this.socketHandler.setErrorListener(null);
                this.socketHandler.stop(wait);
                // While this is null, queueRequest and sendResponse drop new work until the accept
                // thread installs a new handler.
                this.socketHandler = null;
            }
        }
    }

    /**
     * A failure to close is logged and swallowed, so callers can use this on every path that ends
     * a client.
     */
    private void closeClient(Socket client) {
        try {
            client.close();
        } catch (IOException e) {
            logger.error("socket.close:" + e.toString());
        }
    }


    /**
     * Null or empty input gives "". The value's bytes in the platform charset are read again as
     * UTF-8 and then URL-decoded, so "+" becomes a space: "Device-Name: My+TV" becomes
     * "Device-Name: My TV".
     */
    public static String decodeName(String header) {
        if (header == null || header.equals("")) {
            return "";
        }

        try {
            String value = URLDecoder.decode(new String(header.getBytes(), "UTF-8"), "UTF-8");
            return value;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A positive timeout waits up to that many milliseconds for one permit, and any other value
     * waits with no limit. Whether a permit was taken is ignored, and an interrupt just returns,
     * so the caller always goes on.
     */
    private void waitAcceptSignal(long timeout) {
        try {
            if (timeout > 0L) {
                this.acceptSignal.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } else {
                this.acceptSignal.acquire();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public void destroy() {
        // Synchronized with init on the same monitor so start and teardown never interleave; it
        // acts only while running.
        synchronized (this) {
            if (this.running.get()) {
                this.logger.debug("destroy start");
                // Cleared first, so the accept loop leaves its while once woken instead of
                // building a new server socket.
                this.running.set(false);
                if (this.acceptThread.isAlive()) {
                    this.logger.debug("join accept thread start");

                    try {
                        // Closing the server socket makes the blocked accept() throw, which is
                        // what frees the accept thread; the interrupt below also cuts short a wait
                        // in waitAcceptSignal.
                        if (this.serverSocket != null) {
                            this.serverSocket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    this.acceptThread.interrupt();

                    try {
                        // Waits at most 2 s; teardown goes on even if the thread has not ended by
                        // then.
                        this.acceptThread.join(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    this.logger.debug("join accept thread end");
                }

                // Handlers are stopped without waiting, and with running already false,
                // queueRequest and sendResponse ignore new work.
                this.stopSocketHandler(false);
                this.stopAudioHandler(false);
                this.stopMicAudioHandler(false);
                connectionManager.removeConnectionListener(this);
                connectionManager.removeApListener(this);
                this.logger.debug("destroy end");
            }

        }
    }

    /**
     * Drops only the mirroring channel; the audio handlers and the accept loop keep running, and
     * the status returns to Accepting.
     */
    public void disconnect() {
        this.logger.debug("disconnect");
        this.stopSocketHandler(false);
        this.setStatus(SocketStatus.Accepting);
    }


    public void init() {
        synchronized (this) {
            // Acts only when stopped, and builds a new AcceptThread each time, so init after
            // destroy starts a fresh loop.
            if (!this.running.get()) {
                this.logger.debug("init start");
                this.running.set(true);

                this.acceptThread = new AcceptThread();
                this.acceptThread.setName("SocketServer-Thread");
                this.acceptThread.start();

                // From here on, connection and access-point changes can release the accept signal.
                connectionManager.addConnectionListener(this, true);
                connectionManager.addApListener(this, true);
                this.logger.debug("init end");
            }
        }
    }

    /**
     * A new listener is called at once with the current status and error, so it needs no separate
     * query; a listener already present gets no second callback.
     */
    public void addStatusListener(StatusListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
            listener.onStatusChanged(this.getStatus(), this.getError());
        }

    }

    /**
     * Dropped silently if the server is not running or no mirroring handler is connected. The
     * request is queued before wakeSender so the handler's sender finds it when woken, and the
     * lock keeps the handler from being swapped in between.
     */
    public void queueRequest(final PackageHandler handler) {
        if (this.running.get()) {
            synchronized (this.socketLock) {
                if (this.socketHandler != null) {
                    this.requestQueue.addRequest(handler);
                    this.socketHandler.wakeSender();
                }
            }
        }
    }

    /**
     * Same path as queueRequest but through addResponse; processor results from onPackage come
     * back through here and are dropped if the handler has gone in the meantime.
     */
    public void sendResponse(final PackageHandler handler) {
        if (this.running.get()) {
            synchronized (this.socketLock) {
                if (this.socketHandler != null) {
                    this.requestQueue.addResponse(handler);
                    this.socketHandler.wakeSender();
                }
            }
        }
    }

    @Override
    public void onError(SocketError error) {
        // Ok and TargetClosed count as a normal end of the session and return to Accepting; any
        // other error reports Disconnected with that error and sends a connect-failure analytics
        // event.
        if (SocketError.Ok == error || SocketError.TargetClosed == error) {
            this.setStatus(SocketStatus.Accepting);
        } else {
            this.notifyStatus(SocketStatus.Disconnected, error);
            AnalyticsManager.getInstance().sendEvent(new EventConnectFail().toJson(), NeroMessage.EVENT_CONNECT_TARGET_FAIL);
        }
    }

    @Override
    public void onPackage(PackageProto.PackageEntity entity, boolean trusted) {
        PackageProto.EntityType type = entity.getType();
        // Feedback completes a request sent earlier: it is matched by request id in requestQueue,
        // and removeMatching takes the handler out, so a second feedback for the same id finds
        // nothing and only logs a warning.
        if (PackageProto.EntityType.Feedback == type) {
            try {
                final PackageProto.FeedbackEntity feedback = PackageProto.FeedbackEntity.parseFrom(entity.getContent());
                byte[] id = feedback.getRequestId().toByteArray();
                if (null != id && id.length > 0) {
                    this.logger.debug("Get feedback, request id:" + CommonUtils.bytesToUuid(id) +
                            " type:" + feedback.getType() + " error:" + feedback.getError() +
                            " message:" + feedback.getMessage());
                    final PackageHandler handler = this.requestQueue.removeMatching(id);
                    if (null != handler) {
                        // onFeedback runs on the single executor thread, not on the handler thread
                        // that delivered the package.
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
            // Every other type goes to the processor chosen by ProcessorFactory. It runs on the
            // executor with the trusted flag it was given, and a non-null result is queued as a
            // response; a type with no processor is only logged.
            final PackageProcessor processor = ProcessorFactory.createProcessor(type);
            if (processor != null) {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PackageHandler serverContentHandler = processor.process(entity, trusted);
                        if (serverContentHandler != null) {
                            SocketServer.this.sendResponse(serverContentHandler);
                        }

                    }
                });
            } else {
                this.logger.error("Invalid received processor type:" + type);
            }
        }

    }


    @Override
    public void onConnectionChanged(boolean connected, int state, String wifiName, String networkId) {
        // The callback arguments are ignored; the loop is woken only when Wi-Fi or Ethernet is up.
        if (connectionManager.isWifiOrEthernet()) {
            releaseAcceptSignal();
        }
    }

    public static String getClientAddress() {
        return clientAddress;
    }


    /**
     * Besides running the accept loop, it is registered on the EventBus to receive pair decisions
     * and answer the held pair request.
     */
    private class AcceptThread extends Thread {


        /**
         * The JSON is built by string concatenation with pair_result "1". The device name goes
         * through encodeHeaderValue so it is printable ASCII; the client id is inserted as it is.
         */
        private String buildPairedResponse() throws UnsupportedEncodingException {
            String name = encodeHeaderValue(MirrorApplication.getInstance().getDeviceName());
            String info = "{" + "\"pair_result\"" + ":" + "\"1\"" + "," + "\"Device-Id\"" + ":" + "\"" + MirrorApplication.getInstance().getClientId() + "\"," + "\"Device-Name\"" + ":" + "\"" + name + "\"}";
            String response = "{ " + "\"code\":" + 0 + "," + "\"msg\":" + "\"" + "null" + "\", " + "\"result\":" + info + "}";

            return response;
        }

        /**
         * Reports the platform SDK level as a string and the Android client type as its enum
         * number.
         */
        private String buildInfoResponse() {
            String info = "{" + "\"os_version\"" + ":" + "\"" + Build.VERSION.SDK_INT + "\"" + "," + "\"client_type\"" + ":" + ScreenMirrorProto.ClientType.Android.getNumber() + "}";

            String response = "{ " + "\"code\":" + 0 + "," + "\"msg\":" + "\"" + "OK" + "\", " + "\"result\":" + info + "}";
            return response;
        }

        /**
         * Identical to the paired response except that pair_result is "0".
         */
        private String buildPairRejectedResponse() throws UnsupportedEncodingException {
            String name = encodeHeaderValue(MirrorApplication.getInstance().getDeviceName());
            String info = "{" + "\"pair_result\"" + ":" + "\"0\"" + "," + "\"Device-Id\"" + ":" + "\"" + MirrorApplication.getInstance().getClientId() + "\"," + "\"Device-Name\"" + ":" + "\"" + name + "\"}";
            String response = "{ " + "\"code\":" + 0 + "," + "\"msg\":" + "\"" + "null" + "\", " + "\"result\":" + info + "}";
            return response;
        }

        /**
         * Synchronized on this thread object, the same monitor the pair branch holds, and a no-op
         * when no connection is held. Content-Length counts chars, which matches the UTF-8 byte
         * count only while the JSON is ASCII.
         */
        private synchronized void sendHttpResponse(String info) throws IOException {
            if (responseWriter != null) {
                String sendlength = "HTTP/1.1 200 Ok\r\n" +
                        "Server: AndroidWebServer/1.0\r\n" +
                        "Content-Length: " + info.length() + "\r\n" +
                        "Content-Type: application/json; charset=utf-8 \r\n" +
                        "Connection: Close\r\n\r\n";

                responseWriter.print(sendlength);
                responseWriter.print(info);
                responseWriter.flush();
                // The socket is closed and both fields cleared, so a later decision event finds
                // nothing to answer; the accept signal is then released.
                responseSocket.close();
                responseWriter = null;
                responseSocket = null;
                releaseAcceptSignal();
            }
        }

        /**
         * Runs on an EventBus background thread. Agree and Paired send the paired response and
         * every other value sends the rejection, either way to the connection held by the pair
         * branch.
         */
        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onPostResponseEvent(EventResponseMessage message) throws IOException {
            SocketServer.this.logger.debug("onPostResponseEvent");
            Events.EventResponse response = message.response;
            String info;
            if (response == Events.EventResponse.Agree || response == Events.EventResponse.Paired) {
                info = this.buildPairedResponse();
            } else {
                info = this.buildPairRejectedResponse();
            }
            this.sendHttpResponse(info);
        }

        @Override
        public void run() {
            try {
                // Registered before the loop starts so pair decisions can be delivered while
                // requests are served; the unregister at the end runs after the loop exits or
                // after an exception.
                EventBus.getDefault().register(this);

                SocketServer.this.logger.debug("AcceptThread start");
                while (SocketServer.this.running.get()) {
                    SocketServer.this.logger.debug("AcceptThread start:" + SocketServer.this.serverPort);
                    // A new socket is made only when there is none or the old one is closed,
                    // moving to the next port each time; the status goes to Idle first.
                    if (SocketServer.this.serverSocket == null || SocketServer.this.serverSocket.isClosed()) {
                        ++SocketServer.this.serverPort;
                        SocketServer.this.logger.debug("create mServerSocket");
                        SocketServer.this.setStatus(SocketStatus.Idle);
                        try {
                            SocketServer.this.serverSocket = new ServerSocket(SocketServer.this.serverPort);
                            SocketServer.this.localPort.set(SocketServer.this.serverSocket.getLocalPort());
                            SocketServer.this.logger.debug("Server socket created, port:" + SocketServer.this.localPort.get());
                        } catch (IOException e) {
                            SocketServer.this.logger.error("new ServerSocket:" + e);
                        }
                    }

                    if (SocketServer.this.serverSocket != null) {
                        SocketServer.this.logger.debug("null != mServerSocket");
                        // Only Idle is promoted to Accepting, so a Connected or Disconnected
                        // status set elsewhere is not overwritten by each loop pass.
                        if (SocketServer.this.getStatus() == SocketStatus.Idle) {
                            SocketServer.this.setStatus(SocketStatus.Accepting);
                        }

                        try {
                            SocketServer.this.logger.info("Trying to get info");
                            // Blocks until a client connects; each client then gets its own
                            // thread, so a slow or silent client never holds up the next accept.
                            final Socket client = serverSocket.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SocketServer.this.logger.info("mServerSocket.accept()");

                                    try {
                                        // A failure to enable keep-alive is logged and the client
                                        // is still served.
                                        client.setKeepAlive(true);
                                    } catch (SocketException e) {
                                        logger.error("socket.close:" + e.toString());
                                    }

                                    BufferedInputStream in = null;
                                    try {
                                        in = new BufferedInputStream(client.getInputStream());
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                        logger.error("socket  BufferedInputStream:" + e1.toString());
                                    }

                                    SocketServer.setClientAddress(client.getInetAddress().toString().replace("/", ""));

                                    // Only the first line is read here; it decides the branch
                                    // below, and the rest of the stream stays unread for the
                                    // handler or the HTTP parsing.
                                    String info = readLine(in);
                                    logger.info("got info: " + info);

                                    // Expects "ScreenMirror:<key>", so "ScreenMirror:abc" splits
                                    // into "ScreenMirror" and "abc"; a line with no colon gives
                                    // one part and the client is closed.
                                    if (info.startsWith("ScreenMirror")) {
                                        String id[] = info.split("\\:");
                                        if (id.length < 2) {
                                            closeClient(client);
                                            return;
                                        }
                                        MirrorManager.getInstance().getMirrorStatus();
                                        // The client key is replaced only when not Mirroring, so a
                                        // new connection during a session keeps the key already in
                                        // use.
                                        if (MirrorManager.getInstance().getMirrorStatus() != MirrorStatus.Mirroring) {
                                            MirrorManager.getInstance().setClientKey(id[1]);
                                        }

                                        SocketServer.this.logger.debug("Create socket connection, id:" + id[1]);
                                        SocketServer.this.logger.debug("stop ScreenMirror socket before create new one");
                                        // The old handler is stopped and waited for, and its
                                        // pending requests failed, before the new one takes over
                                        // the shared queue, so no stale request waits on the new
                                        // connection.
                                        SocketServer.this.stopSocketHandler(true);
                                        SocketServer.this.requestQueue.failAll();
                                        // Built, wired and started under the lock, so queueRequest
                                        // and sendResponse never see a handler without its
                                        // listeners.
                                        synchronized (SocketServer.this.socketLock) {
                                            SocketServer.this.socketHandler = new SocketHandler(client, in, SocketServer.this.requestQueue, info);
                                            SocketServer.this.socketHandler.setPackageListener(SocketServer.this);
                                            SocketServer.this.socketHandler.setErrorListener(SocketServer.this);
                                            SocketServer.this.socketHandler.startHandler();
                                        }

                                        SocketServer.this.logger.debug("socket start successfully");
                                        SocketServer.this.setStatus(SocketStatus.Connected);
                                    } else if (info.startsWith("AudioMirror") || info.startsWith("AppAudioMirror")) {
                                        SocketServer.this.logger.debug("stop AppAudioMirror socket before create new one");
                                        SocketServer.this.stopAudioHandler(true);
                                        SocketServer.this.audioRequestQueue.failAll();
                                        synchronized (SocketServer.this.appAudioLock) {
                                            SocketServer.this.appAudioHandler = new AudioSocketHandler(client, SocketServer.this.audioRequestQueue, info);
                                            SocketServer.this.appAudioHandler.setListener(SocketServer.this.listener);
                                            SocketServer.this.appAudioHandler.startHandler();
                                        }
                                    } else if (info.startsWith("MicAudioMirror")) {
                                        SocketServer.this.logger.debug("stop MicAudio socket before create new one");
                                        SocketServer.this.stopMicAudioHandler(true);
                                        // This fails the shared audio queue, which includes
                                        // requests pending for the app-audio channel too.
                                        SocketServer.this.audioRequestQueue.failAll();
                                        synchronized (SocketServer.this.micAudioLock) {
                                            SocketServer.this.micAudioHandler = new AudioSocketHandler(client, SocketServer.this.audioRequestQueue, info);
                                            SocketServer.this.micAudioHandler.setListener(SocketServer.this.listener);
                                            SocketServer.this.micAudioHandler.startHandler();
                                        }
                                    } else {
                                        // Any other first line is treated as an HTTP request line.
                                        SocketServer.this.logger.info("Receive http request:" + info);
                                        PrintWriter out = null;
                                        try {
                                            // Auto-flush is on; a failure here leaves out null,
                                            // and the writes below are then skipped.
                                            out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true);
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                        // Matches GET with "/pair" anywhere in the request line,
                                        // case-insensitively; readRequest then reads the headers
                                        // that follow.
                                        if (info.startsWith("GET") && info.toLowerCase().contains("/pair")) {
                                            SocketServer.this.logger.debug("Receive http request, pair info: " + info);

                                            String lines[] = readRequest(in).split("\r\n");
                                            String id = null;
                                            String name = null;
                                            String type = null;
                                            int typeid = 0;
                                            // Matched by substring in the order Device-Id, Type,
                                            // Name, and a later match overwrites an earlier one,
                                            // so any header containing "Type", such as
                                            // Content-Type, can become the type line.
                                            for (String line : lines) {
                                                if (line.contains("Device-Id")) {
                                                    id = line;
                                                } else if (line.contains("Type")) {
                                                    type = line;
                                                } else if (line.contains("Name")) {
                                                    name = line;
                                                }
                                            }

                                            // decodeName turns a missing name line into "", which
                                            // the check below rejects, closing the client.
                                            name = decodeName(name);
                                            logger.info("get NAME :" + name);
                                            if (id != null && name != null && !name.isEmpty()) {
                                                try {
                                                    // Split on ": ", so "Device-Id: 42ab" yields "42ab"
                                                    // at index 1; a header with no space after the colon
                                                    // leaves index 1 missing, and the exception is
                                                    // caught below and the client closed.
                                                    String peerid[] = id.split("\\: ");
                                                    String peername[] = name.split("\\: ");
                                                    // a missing Type header falls back to type 0 below
                                                    String peertype[] = type != null ? type.split("\\: ") : new String[0];
                                                    try {
                                                        // A missing or non-numeric type leaves typeid at 0.
                                                        typeid = Integer.parseInt(peertype[1]);
                                                    } catch (Exception e1) {
                                                        e1.printStackTrace();
                                                    }
                                                    logger.info("name : " + name
                                                            + "    <----->    " + peername[1]);
                                                    // Any connection still held from an earlier pair
                                                    // request is answered with a rejection and closed
                                                    // before this one takes its place, so at most one
                                                    // pair request waits for a decision.
                                                    synchronized (AcceptThread.this) {
                                                        try {
                                                            String disagreePeer = buildPairRejectedResponse();
                                                            sendHttpResponse(disagreePeer);
                                                        } catch (Exception e1) {
                                                            e1.printStackTrace();
                                                        }
                                                        responseWriter = out;
                                                        responseSocket = client;
                                                    }
                                                    // The PAIR request carries the name, id and type;
                                                    // the answer is sent later by onPostResponseEvent,
                                                    // and the connection stays open until then.
                                                    EventBus.getDefault().post(new RequestEnvelope(Events.EventRequest.PAIR, new PeerAddress(peername[1], peerid[1], typeid)));
                                                } catch (Exception e) {
                                                    logger.error("pair request:" + e.toString());
                                                    closeClient(client);
                                                }
                                            } else {
                                                closeClient(client);
                                            }
                                        } else {
                                            String sendlength;
                                            // A stop is posted only when the rest of the request
                                            // contains the current client key, compared without
                                            // regard to case; with no client key set, nothing is
                                            // posted.
                                            if (info.startsWith("POST") && info.toLowerCase().contains("/stop")) {
                                                String readInfo = readRequest(in);
                                                String currConnect = MirrorManager.getInstance().getClientKey();
                                                if (null != readInfo && MirrorManager.getInstance().getClientKey() != null && readInfo.toLowerCase().contains(currConnect.toLowerCase())) {
                                                    EventBus.getDefault().post(new StopMirrorEvent());
                                                }
                                            }
                                            if (info.startsWith("POST") && info.toLowerCase().contains("/paircancelled")) {
                                                EventBus.getDefault().post(new PairCancelledEvent());
                                            }

                                            // Every non-pair request, including /stop and
                                            // /paircancelled, gets the info response and is then
                                            // closed.
                                            sendlength = buildInfoResponse();
                                            String info2 = "HTTP/1.1 200 Ok\r\n" +
                                                    "Server: AndroidWebServer/1.0\r\n" +
                                                    "Content-Length: " + sendlength.length() + "\r\n" +
                                                    "Content-Type: application/json\r\n" +
                                                    "Connection: Close\r\n\r\n";

                                            if (out != null) {
                                                out.print(info2);
                                                out.print(sendlength);
                                                out.flush();
                                            }
                                            try {
                                                client.close();
                                            } catch (IOException e) {
                                                logger.error("socket.close:" + e.toString());
                                            }
                                            logger.debug("socket closed successfully info : " + sendlength);
                                        }
                                    }
                                }
                            }).start();
                        } catch (Exception e) {
                            // Any accept failure, including the one destroy causes by closing the
                            // socket, reports Idle with SelfNetworkDown and waits up to 30 s for a
                            // permit before the loop tries again.
                            SocketServer.this.logger.error("SelfNetworkDown AcceptThread Exception:" + e.toString());
                            SocketServer.this.notifyStatus(SocketStatus.Idle, SocketError.SelfNetworkDown);
                            SocketServer.this.waitAcceptSignal(30000L);
                        }
                    } else {
                        // The bind failed; the loop goes round again with no wait and tries the
                        // next port.
                        SocketServer.this.logger.debug("SelfNetworkDown mSocketServer == null");
                        SocketServer.this.notifyStatus(SocketStatus.Idle, SocketError.SelfNetworkDown);
                    }
                }

                SocketServer.this.logger.debug("AcceptThread exit");
            } catch (Exception e) {
                SocketServer.this.logger.error("Exception" + e.toString());
            }
            EventBus.getDefault().unregister(this);

        }
    }

    /**
     * Always pairs the status with Ok, which clears any earlier error.
     */
    private void setStatus(SocketStatus status) {
        this.notifyStatus(status, SocketError.Ok);
    }

    public static void setClientAddress(String address) {
        SocketServer.clientAddress = address;
    }

    public SocketError getError() {
        return this.lastError.get();
    }

    public int getLocalPort() {
        return this.localPort.get();
    }

    public SocketStatus getStatus() {
        return this.status.get();
    }

    /**
     * Adds a permit even when nothing waits, so the next waitAcceptSignal returns at once.
     */
    public void releaseAcceptSignal() {
        this.acceptSignal.release();
    }

    /**
     * Only audio handlers created after this call get the new listener; running ones keep the one
     * they were given.
     */
    public void setListener(AudioFramePacketHandler listener) {
        this.listener = listener;
    }

    public void removeStatusListener(StatusListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }

    }

    @Override
    public void onApChanged(boolean open, String version, String address) {
        // Only the access point opening wakes the accept loop; closing it does nothing here.
        if (open) {
            this.releaseAcceptSignal();
        }

    }
}
