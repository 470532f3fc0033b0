/*
 * Runs the client side of a pairing exchange over TLS. pair opens the socket, finishes the
 * handshake and starts a PairMessageReceiver on the socket's input. It then sends a request, an
 * option and a configuration message, and each must be answered with STATUS_OK before the next is
 * sent. Replies reach this class only through the receiver's queue, which receivePairingMessage
 * drains with a bounded wait. handleCodeSecret relies on the socket and output stream that pair
 * stored. close clears both references at once and tears the connection down on a separate thread.
 */
package app.pair;

import android.content.Context;

import com.google.protobuf.AbstractMessageLite;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteMessageFactory;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteTrustManager;
import com.obtazo.swiftlink.mirror.remoteControl.SslSocketFactoryBase;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage;

import exception.CommandException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class PairManager extends SslSocketFactoryBase {
    private static Logger log = Logger.getLogger("PairManager");
    private PairListener listener;
    private OutputStream outputStream;
    private PairMessageReceiver receiver;
    private SSLSocket socket = null;

    /**
     * Turns a missing reply or any status other than STATUS_OK into a CommandException. pair lets
     * it reach its caller, so the remaining steps are skipped.
     */
    private void checkStatus(Pairingmessage.PairingMessage msg) throws CommandException {
        if (msg == null) {
            log.info(" PairMessage is null ");
            throw new CommandException(" PairMessage is null");
        }

        if (msg.getStatus() != Pairingmessage.PairingMessage.Status.STATUS_OK) {
            log.info(" PairMessage Invalid status " + msg.getStatus() + "    " + msg.toString());
            throw new CommandException(" PairMessage Invalid status " + msg.getStatus() + "    " + msg.toString());
        }

    }

    /**
     * Returns the first certificate of the local chain, or null when the session reports none.
     */
    public static Certificate getLocalCertificate(SSLSession sslSession) {
        Certificate[] localCerts = sslSession.getLocalCertificates();
        if ((localCerts == null) || (localCerts.length < 1)) {
            log.info("No Certificate");
            return null;
        }

        return localCerts[0];
    }

    /**
     * Blocks for up to the receiver's 20-second wait. A timeout arrives as null and becomes a
     * CommandException, and so does a STATUS_ERROR reply, so callers only ever see other statuses.
     */
    private Pairingmessage.PairingMessage receivePairingMessage() throws CommandException {
        Pairingmessage.PairingMessage message = receiver.pollMessage();
        if (message == null) {
            log.info(" PairMessage is null ");
            throw new CommandException(" PairMessage is null");
        }
        if (message.getStatus() == Pairingmessage.PairingMessage.Status.STATUS_ERROR) {
            log.info(" PairMessage is null ");
            throw new CommandException(" PairMessage is PairingMessage.Status.STATUS_ERROR");
        }
        log.info(" return message " + message.toString());
        return message;
    }

    /**
     * Returns the first certificate of the peer's chain, or null when the session throws
     * SSLPeerUnverifiedException.
     */
    public static Certificate getPeerCertificate(SSLSession sslSession) {

        Certificate[] peerCerts;
        try {
            peerCerts = sslSession.getPeerCertificates();
            if ((peerCerts == null) || (peerCerts.length < 1)) {
                log.info("No Certificate");
            }
            return peerCerts[0];
        } catch (SSLPeerUnverifiedException e) {
            log.info("No Certificate");
            return null;
        }


    }

    /**
     * True only for a non-empty string made wholly of hex digits in either case. "0aF3" passes,
     * "0x1F" fails on the x, and "" fails the first check.
     */
    public static boolean isHexString(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        Pattern hexPattern = Pattern.compile("^[0-9a-fA-F]+$");
        return hexPattern.matcher(s).matches();
    }

    public interface PairListener {
        void onCodeAccepted();

        void onCodeRejected();

        void onPairError();

        void onPairFailed();

        void onPairComplete();
    }

    /**
     * Must follow a successful pair, because it reads the socket's session and writes to the
     * stored output stream. Input that is not all hex is rejected without touching the connection.
     */
    public void handleCodeSecret(String code) {

        if (!isHexString(code)) {
            log.info("PairMessageReceiver_debug " + code);
            if (receiver != null)
                listener.onCodeRejected();
            return;
        }

        // The first two characters are dropped before conversion, so for the code "ab12cd" only
        // "12cd" becomes the secret bytes.
        String codeSHex = code.substring(2);
        byte[] codeSecret = RemoteMessageFactory.hexToBytes(codeSHex);
        byte[] pairingSecretDigest = null;

        // The digest combines this side's certificate, the peer's certificate and the secret. A
        // CommandException here is rethrown unchecked, so it leaves this method instead of
        // reaching onPairError.
        try {
            pairingSecretDigest = RemoteMessageFactory.computePairingSecretDigest(getLocalCertificate(this.socket.getSession()),
                    getPeerCertificate(this.socket.getSession()), codeSecret);
        } catch (CommandException commandException) {
            throw new RuntimeException(commandException);
        }

        AbstractMessageLite pairingSecretMessage = RemoteMessageFactory.buildPairingSecretMessage(pairingSecretDigest);
        try {
            pairingSecretMessage.writeDelimitedTo(this.outputStream);
            // A write failure, a timeout or an error reply all land in the catch below and are
            // reported as onPairError.
            Pairingmessage.PairingMessage message = receivePairingMessage();
            if (message.getStatus() == Pairingmessage.PairingMessage.Status.STATUS_OK) {
                // The TV's certificate is remembered before the command connection starts, so that
                // connection accepts only it.
                RemoteTrustManager.pin(this.socket.getInetAddress().getHostAddress(), getPeerCertificate(this.socket.getSession()));
                listener.onCodeAccepted();
                receiver.stopParsing();
            } else {
                // Reached for any status other than STATUS_OK and STATUS_ERROR, because
                // receivePairingMessage throws on STATUS_ERROR.
                listener.onCodeRejected();
            }
        } catch (Exception e) {
            log.info("createAndSendCodeSecret " + e.toString());
            listener.onPairError();
        }
    }

    /**
     * 关闭连接
     */
    public void close() {
        // The fields are copied and then cleared, so the teardown thread works on the old objects
        // while this instance at once looks disconnected. close returns without waiting for the
        // teardown.
        final PairMessageReceiver closingReceiver = receiver;
        final SSLSocket closingSocket = socket;
        receiver = null;
        socket = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (closingReceiver != null) {
                        closingReceiver.stopParsing();
                    }
                } catch (Exception e) {
                    log.info("close_sslSocket PairManager close mSslSocket.getSession() error : " + e.toString());
                }

                // Each step below has its own try, so a failure in one does not skip the rest. The
                // session is invalidated, pending output is flushed before the write side shuts
                // down, then the read side shuts down, and the socket is closed only if it is
                // still open.
                if (closingSocket != null) {

                    try {
                        if (closingSocket.getSession() != null) {
                            closingSocket.getSession().invalidate();

                        }
                    } catch (Exception e) {
                        log.info("close_sslSocket_debug PairManager close mSslSocket.getSession() error : " + e.toString());
                    }

                    try {
                        closingSocket.getOutputStream().flush();
                        closingSocket.shutdownOutput();
                    } catch (Exception e) {
                        log.info("close_sslSocket_debug PairManager close OutputStream error : " + e.toString());
                    }
                    try {
                        closingSocket.shutdownInput();
                    } catch (Exception e) {
                        log.info("close_sslSocket_debug PairManager close inputStream error : " + e.toString());
                    }
                    try {
                        if (!closingSocket.isClosed()) {
                            closingSocket.close();
                        }
                    } catch (Exception e) {
                        log.info("close_sslSocket_debug PairManager close mSslSocket error : " + e.toString());
                    }
                }
            }
        }).start();

    }

    /**
     * Every step throws to the caller on failure, so onPairComplete fires only after all three
     * replies come back with STATUS_OK. The connect attempt is limited to 5000 ms.
     */
    public void pair(String host, Context context, PairListener pairListener) throws CommandException, IOException, KeyManagementException, NoSuchAlgorithmException {
        this.listener = pairListener;
        log.info("start pair!!!");
        if (this.sslSocketFactory == null) {
            this.createSocketFactory(context, null);
        }
        this.socket = (SSLSocket) this.sslSocketFactory.createSocket();
        this.socket.connect(new InetSocketAddress(host, 6467), 5000);
        // These options are set before startHandshake because JSSE rejects a change of client mode
        // once the handshake has begun. 40000 ms is the limit for each blocking read.
        this.socket.setNeedClientAuth(true);
        this.socket.setUseClientMode(true);
        this.socket.setKeepAlive(true);
        this.socket.setTcpNoDelay(true);
        this.socket.setSoTimeout(40000);
        // The handshake must finish before the output stream is written or session certificates
        // are read, and the receiver is created only after it.
        this.socket.startHandshake();
        this.outputStream = this.socket.getOutputStream();
        receiver = new PairMessageReceiver(this.socket.getInputStream(), listener);
        receiver.start();

        RemoteMessageFactory.buildPairingRequest(MirrorApplication.getInstance().getDeviceName(), MirrorApplication.getInstance().getDeviceName())
                .writeDelimitedTo(this.outputStream);
        checkStatus(receivePairingMessage());
        RemoteMessageFactory.buildPairingOptionMessage().writeDelimitedTo(this.outputStream);
        checkStatus(receivePairingMessage());
        RemoteMessageFactory.buildPairingConfigurationMessage().writeDelimitedTo(this.outputStream);
        checkStatus(receivePairingMessage());
        listener.onPairComplete();
        log.info("pair "+ "end");
    }

}
