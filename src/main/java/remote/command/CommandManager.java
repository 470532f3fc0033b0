/*
 * Keeps one shared remote-control session to a TV over TLS and sends key presses and app-link
 * launches through it. connect or reconnect tears down any old socket, then connectServer opens a
 * TLS socket, starts a CommandMessageReceiver on its streams and runs a fixed exchange: wait for a
 * message with device info, send a configure message, wait for a second message, send a set-active
 * message. The receiver thread reports status through a ConnectStatusListener. connect passes the
 * internal adapter built in the constructor, which sends each status either to a one-shot
 * ReconnectCallback or to the caller's listener. disconnect clears the socket, receiver, callbacks
 * and device info under one class-level lock.
 */
package remote.command;

import analytics.AnalyticsManager;
import android.content.Context;
import android.os.Build;

import com.obtazo.swiftlink.mirror.remoteControl.RemoteMessageFactory;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteTvInfo;
import com.obtazo.swiftlink.mirror.remoteControl.SslSocketFactoryBase;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteDirection;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteKeyCode;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteMessage;
import com.obtazo.swiftlink.mirror.service.model.EventRemoteControllerClick;
import com.obtazo.swiftlink.mirror.service.model.EventRemoteControllerConnect;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;

import exception.CommandException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

public class CommandManager extends SslSocketFactoryBase {
    /**
     * Lazily created by getInstance; the receiver also reaches it through getInstance to store IME
     * counters.
     */
    private static CommandManager instance;
    /**
     * One-shot: the adapter reports the first success or break to it, then sets it to null, so
     * later events go to statusListener.
     */
    private ReconnectCallback connectListener;
    private ConnectStatusListener statusListener;
    private Logger logger = Logger.getLogger("CommandManager");
    private OutputStream outputStream;
    private CommandMessageReceiver receiver;
    private SSLSocket sslSocket;
    private String vendor;
    private String appVersion;
    private String model;
    /**
     * Set from outside through setSessionInfo; its device id goes into the connect analytics
     * event, or "unknow" when it is null.
     */
    private RemoteTvInfo sessionInfo;
    /**
     * Volatile because setFieldCounter and setImeCounter are called from the receiver's thread
     * when an IME batch edit arrives.
     */
    private volatile int fieldCounter = 0;
    private volatile int imeCounter = 0;
    /**
     * Adapter that connect hands to the receiver; each callback checks the current callback
     * fields, so clearing them in disconnect silences it.
     */
    private ConnectStatusListener listener = null;
    /**
     * True only while reconnect is inside connectServer; read without locking through
     * isReconnecting.
     */
    private volatile boolean reconnecting = false;

    private CommandManager() {
        listener = new ConnectStatusListener() {
            @Override
            public void onImeAppPackage(String imeAppPackage) {
                if (statusListener != null) {
                    statusListener.onImeAppPackage(imeAppPackage);
                }
            }

            @Override
            public void onRemoteError( Remotemessage.RemoteMessage remoteMessage) {
                if (statusListener != null) {
                    statusListener.onRemoteError(remoteMessage);
                }
            }
            @Override
            public synchronized void onConnectBroken() {
                if (connectListener != null) {
                    connectListener.onReconnectStatus(false);
                    connectListener = null;
                    disconnectAsync();
                    return;
                } else if (statusListener != null) {
                    statusListener.onConnectBroken();
                }
            }

            @Override
            public synchronized void onConnectSuccess() {
                if (connectListener != null) {
                    connectListener.onReconnectStatus(true);
                    connectListener = null;
                } else if (statusListener != null) {
                    statusListener.onConnectSuccess();
                }
            }
        };
    }

    public static synchronized CommandManager getInstance() {
        if (instance == null) {
            instance = new CommandManager();
        }
        return instance;
    }

    /**
     * Waits up to 20 seconds through pollMessage for the next message the receiver did not handle
     * itself. A timeout returns null from the poll and becomes a CommandException; an interrupt
     * returns null, which connectServer treats as a quiet stop.
     */
    private RemoteMessage receivePairMessage() throws CommandException {
        RemoteMessage pairMessage;
        try {
            pairMessage = receiver.pollMessage();
            if (pairMessage == null) {
                throw new CommandException(" CommandManager PairMessage is null");
            }
        } catch (InterruptedException e) {
            return null;
        }
        return pairMessage;
    }

    public void connect(String ip, Context context, ReconnectCallback connectListener, ConnectStatusListener statusListener) {
        // disconnect sets sessionInfo to null, so it is saved and restored to keep the caller's
        // device info for the new session.
        if (sslSocket != null) {
            RemoteTvInfo info = sessionInfo;
            disconnect();
            sessionInfo = info;
        }
        this.connectListener = connectListener;
        this.statusListener = statusListener;
        try {
            connectServer(ip, context, listener);
        } catch (Exception e) {
            logger.info("connectServer fail call checkListener.onConnectBroken() " + e.toString());
            if (listener != null) {
                listener.onConnectBroken();
            }
            disconnect();
        }
        return;
    }

    /**
     * Blocks the calling thread through the whole handshake: the TLS handshake plus up to two
     * 20-second waits for replies.
     */
    public void connectServer(String ip, Context context, ConnectStatusListener listener) throws CommandException, IOException, KeyManagementException, NoSuchAlgorithmException {
        logger.info(" connectServer");
        // Built for each connect, so its trust manager requires the certificate remembered for ip.
        createSocketFactory(context, ip);
        sslSocket = (SSLSocket) sslSocketFactory.createSocket(ip, 6466);
        sslSocket.setNeedClientAuth(true);
        sslSocket.setUseClientMode(true);
        sslSocket.setKeepAlive(true);
        sslSocket.setTcpNoDelay(true);
        // Handshakes explicitly so certificate or client-auth failures are thrown from here,
        // before any stream or receiver exists.
        sslSocket.startHandshake();
        outputStream = sslSocket.getOutputStream();
        // The receiver gets its own output stream reference so it can answer pings on the same
        // socket while this method writes configure messages.
        receiver = new CommandMessageReceiver(sslSocket.getInputStream(), sslSocket.getOutputStream(), listener);
        receiver.start();

        // The first queued message is read as carrying a device info; if any part of that path
        // throws, all three fields fall back to "unknow".
        RemoteMessage msg1 = receivePairMessage();
        // An interrupted wait leaves the socket and receiver running but skips the rest of the
        // exchange without an error.
        if (msg1 == null) {
            return;
        }

        try {
            vendor = msg1.getRemoteConfigure().getDeviceInfo().getVendor();
            model = msg1.getRemoteConfigure().getDeviceInfo().getModel();
            appVersion = msg1.getRemoteConfigure().getDeviceInfo().getAppVersion();
        } catch (Exception e) {
            vendor = "unknow";
            model = "unknow";
            appVersion = "unknow";
            logger.info("get device_info error : " + e.toString());
        }
        // Answers with this phone's model and manufacturer taken from android.os.Build.
        RemoteMessageFactory.buildConfigureMessage(622, android.os.Build.MODEL, Build.MANUFACTURER, 1, "1").writeDelimitedTo(outputStream);

        RemoteMessage msg2 = receivePairMessage();
        if (msg2 == null) {
            return;
        }

        logger.info(" CommandManager message1 " + msg2.toString());
        RemoteMessageFactory.buildSetActiveMessage(622).writeDelimitedTo(outputStream);

        EventRemoteControllerConnect data = new EventRemoteControllerConnect(model,vendor,appVersion,(sessionInfo != null?sessionInfo.getDeviceId():"unknow"));
        AnalyticsManager.getInstance().sendEvent(data.toJson(), NeroMessage.EVENT_REMOTE_CONTROLLER_CONNECT);

    }

    /**
     * Returns at once; teardown runs on a new thread, so a listener callback can start it without
     * blocking.
     */
    public void disconnectAsync() {
        new Thread(new Runnable() {
            public void run() {
                disconnect();
            }
        }).start();
    }
    public boolean isReconnecting() {
        return reconnecting;
    }
    /**
     * synchronized, so reconnects from different threads run one at a time. Unlike connect, it
     * hands the caller's listener straight to the receiver, so no ReconnectCallback or adapter is
     * involved. On failure it tears down again and rethrows; the finally clears the flag in both
     * cases.
     */
    public synchronized void reconnect(String ip, Context context, ConnectStatusListener statusListener) throws CommandException, IOException, KeyManagementException, NoSuchAlgorithmException {
        logger.info("start reconnect ");
        if (reconnecting) {
            logger.info("return isReconnect ");
            return;
        }
        // Runs before the flag is set, because disconnect itself resets reconnecting to false.
        disconnect();
        reconnecting = true;
        try {
            connectServer(ip, context, statusListener);
        } catch (Exception e) {
            disconnect();
            throw e;
        } finally {
            reconnecting = false;
        }
    }
    private void disconnect() {
        // Locks on the receiver class rather than on this instance, so it does not wait on a
        // reconnect that holds the instance lock.
        synchronized (CommandMessageReceiver.class) {
            logger.info("start disconnect CommandManager");
            reconnecting = false;
            connectListener = null;
            statusListener = null;
            try {
                // The receiver is stopped before the socket closes, and each later step has its
                // own catch, so one failing step does not skip the rest.
                if (receiver != null) {
                    receiver.stopParsing();
                }
            } catch (Exception e) {
                logger.info("CommandManager close mSslSocket.getSession() error : " + e.toString());
            } finally {
                receiver = null;
            }
            if (sslSocket != null) {
                try {
                    if(sslSocket.getSession() != null){
                        sslSocket.getSession().invalidate();
                    }
                } catch (Exception e) {
                    logger.info("CommandManager close mSslSocket.getSession() error : " + e.toString());
                }
                try {
                    sslSocket.getOutputStream().flush();
                    sslSocket.shutdownOutput();
                } catch (Exception e) {
                    logger.info("CommandManager close OutputStream error : " + e.toString());
                }
                try {
                    sslSocket.shutdownInput();
                } catch (Exception e) {
                    logger.info("CommandManager close inputStream error : " + e.toString());
                }
                try {
                    if(sslSocket != null && !sslSocket.isClosed()){
                        sslSocket.close();
                    }
                } catch (Exception e) {
                    logger.info("CommandManager close mSslSocket error : " + e.toString());
                }
            }
            vendor = null;
            appVersion = null;
            model = null;
            sessionInfo = null;
            sslSocket = null;
            logger.info("end disconnect CommandManager");
        }
    }
    /**
     * Writes to whatever output stream the last connectServer opened; an IOException comes back as
     * an unchecked RuntimeException, and the analytics event is sent only after a successful
     * write.
     */
    public void sendKeyCode(RemoteKeyCode keyCode, RemoteDirection direction){
        try {
            RemoteMessageFactory.buildKeyInjectMessage(keyCode, direction).writeDelimitedTo(outputStream);
            EventRemoteControllerClick data = new EventRemoteControllerClick(keyCode.toString(),direction.toString(),"","");
            AnalyticsManager.getInstance().sendEvent(data.toJson(), NeroMessage.EVENT_REMOTE_CONTROLLER_KEYCODE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Only link reaches the TV, as an app-link launch request; text and imeCode appear only in the
     * analytics event, which is sent before the write and so is sent even when the write fails.
     */
    public void sendText(String link,RemoteDirection direction,String text,String imeCode){
        try {
            EventRemoteControllerClick data = new EventRemoteControllerClick("",direction.toString(),text,imeCode);
            AnalyticsManager.getInstance().sendEvent(data.toJson(), NeroMessage.EVENT_REMOTE_CONTROLLER_KEYCODE);
            RemoteMessageFactory.buildAppLinkLaunchRequest(link).writeDelimitedTo(outputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    public void setFieldCounter(int fieldCounter) {
        this.fieldCounter = fieldCounter;
    }
    public void setImeCounter(int imeCounter) {
        this.imeCounter = imeCounter;
    }

    public void setSessionInfo(RemoteTvInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public interface ConnectStatusListener {
        void onImeAppPackage(String imeAppPackage);
        void onRemoteError( RemoteMessage remoteMessage);
        void onConnectBroken();

        void onConnectSuccess();
    }

    public interface ReconnectCallback {
        void onReconnectStatus(boolean reconnectStatus);
    }

}
