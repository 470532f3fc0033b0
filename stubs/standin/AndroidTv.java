/*
 * Stand-in for an Android TV's remote service (a device, not in this tree): TLS servers on 127.0.0.1 with a
 * self-signed RSA certificate. Pairing (6467): request, option and configuration are acknowledged, then the TV
 * "shows" a 6-hex-digit code (check byte + 2-byte nonce) and accepts a secret only if it is the SHA-256 over both
 * certificates' RSA modulus and exponent and the nonce; the client certificate is then paired. Commands (6466):
 * only paired client certificates get through the handshake; the session sends remote_configure, waits for the
 * configure, sends set_active, waits for it, sends remote_start; afterwards it records the keys and app links it
 * gets, answers a link no installed app takes with remote_error, and sends pings on request, recording the
 * answers. Messages are length-delimited protobuf, as the app frames them, and kept under 128 bytes.
 */
package standin;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.PairingConfigurationAck;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.PairingEncoding;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.PairingMessage;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.PairingOption;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.PairingRequestAck;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.PairingSecretAck;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Pairingmessage.RoleType;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteConfigure;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteDeviceInfo;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteError;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteKeyInject;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteMessage;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemotePingRequest;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteSetActive;
import com.obtazo.swiftlink.mirror.remoteControl.messages.Remotemessage.RemoteStart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class AndroidTv {
    /** What the TV did with a key or a link, in arrival order: "KEYCODE_HOME SHORT", "link https://...". */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** The val1 of each ping_response. */
    public final BlockingQueue<Integer> pingAnswers = new LinkedBlockingQueue<>();
    private final Set<String> pairedClients = ConcurrentHashMap.newKeySet();
    private final List<String> installedApps = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> servers = new ArrayList<>();
    private final X509Certificate certificate;
    private final SSLContext pairingContext;
    private final SSLContext commandContext;
    private volatile String shownCode;
    private volatile int sessions;
    private volatile OutputStream commandOut;

    public AndroidTv() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair pair = rsa.generateKeyPair();
        certificate = AndroidKeyStoreProvider.selfSigned(pair, new X500Principal("CN=Android TV stand-in"),
                BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000L),
                new Date(System.currentTimeMillis() + 3600000L));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("tv", pair.getPrivate(), new char[0], new X509Certificate[]{certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, new char[0]);
        // The default provider (Conscrypt under Robolectric): the JDK's own TLS fails to start while Conscrypt,
        // first in the provider list, answers its EC parameter lookups.
        pairingContext = SSLContext.getInstance("TLSv1.2");
        pairingContext.init(kmf.getKeyManagers(), new X509TrustManager[]{new ClientCheck(false)}, new SecureRandom());
        commandContext = SSLContext.getInstance("TLSv1.2");
        commandContext.init(kmf.getKeyManagers(), new X509TrustManager[]{new ClientCheck(true)}, new SecureRandom());
    }

    /** Opens the pairing and command ports on 127.0.0.1. */
    public void start(int pairingPort, int commandPort) throws IOException {
        listen(pairingPort, true);
        listen(commandPort, false);
    }

    public void stop() {
        for (ServerSocket s : servers) close(s);
        dropConnections();
    }

    /** Closes every open session, as a TV that drops off the network. */
    public void dropConnections() {
        for (Socket s : sockets) close(s);
        sockets.clear();
    }

    /** The code the TV screen shows after the pairing configuration, null before. */
    public String shownCode() {
        return shownCode;
    }

    /** Links starting with prefix open an app; any other link is answered with remote_error. */
    public void installApp(String prefix) {
        installedApps.add(prefix);
    }

    /** Lets through the clients paired with before, as the same TV does after its certificate changed. */
    public void keepPairings(AndroidTv before) {
        pairedClients.addAll(before.pairedClients);
    }

    /** Command sessions that reached remote_start. */
    public int sessions() {
        return sessions;
    }

    public void ping(int val1) throws IOException {
        send(commandOut, RemoteMessage.newBuilder()
                .setRemotePingRequest(RemotePingRequest.newBuilder().setVal1(val1).setVal2(1)).build());
    }

    private void listen(int port, boolean pairing) throws IOException {
        SSLServerSocket server = (SSLServerSocket) (pairing ? pairingContext : commandContext).getServerSocketFactory()
                .createServerSocket(port, 5, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(true);
        server.setEnabledProtocols(new String[]{"TLSv1.2"}); // a refused client fails in the handshake
        servers.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    SSLSocket s = (SSLSocket) server.accept();
                    s.setSoTimeout(30000);
                    sockets.add(s);
                    Thread session = new Thread(() -> {
                        try {
                            if (pairing) pairingSession(s);
                            else commandSession(s);
                        } catch (Exception e) {
                            close(s);
                        }
                    }, "tv-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "tv-accept-" + port);
        t.setDaemon(true);
        t.start();
    }

    private void pairingSession(SSLSocket s) throws Exception {
        s.startHandshake();
        X509Certificate client = (X509Certificate) s.getSession().getPeerCertificates()[0];
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] expected = null;
        PairingMessage m;
        while ((m = PairingMessage.parseDelimitedFrom(in)) != null) {
            PairingMessage.Builder reply = PairingMessage.newBuilder().setProtocolVersion(2)
                    .setStatus(PairingMessage.Status.STATUS_OK);
            if (m.hasPairingRequest()) {
                reply.setPairingRequestAck(PairingRequestAck.newBuilder().setServerName("Android TV"));
            } else if (m.hasPairingOption()) {
                reply.setPairingOption(PairingOption.newBuilder().setPreferredRole(RoleType.ROLE_TYPE_INPUT)
                        .addInputEncodings(PairingEncoding.newBuilder()
                                .setType(PairingEncoding.EncodingType.ENCODING_TYPE_HEXADECIMAL).setSymbolLength(6)));
            } else if (m.hasPairingConfiguration()) {
                byte[] nonce = new byte[2];
                new SecureRandom().nextBytes(nonce);
                expected = secret(client, nonce);
                shownCode = String.format("%02X%02X%02X", expected[0], nonce[0], nonce[1]);
                reply.setPairingConfigurationAck(PairingConfigurationAck.getDefaultInstance());
            } else if (m.hasPairingSecret() && expected != null
                    && MessageDigest.isEqual(expected, m.getPairingSecret().getSecret().toByteArray())) {
                pairedClients.add(fingerprint(client));
                reply.setPairingSecretAck(PairingSecretAck.newBuilder().setSecret(ByteString.copyFrom(expected, 0, 8)));
            } else if (m.hasPairingSecret()) {
                reply.setStatus(PairingMessage.Status.STATUS_BAD_SECRET);
            } else {
                reply.setStatus(PairingMessage.Status.STATUS_BAD_CONFIGURATION);
            }
            reply.build().writeDelimitedTo(out);
            out.flush();
        }
        close(s);
    }

    private void commandSession(SSLSocket s) throws Exception {
        s.startHandshake();
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        send(out, RemoteMessage.newBuilder().setRemoteConfigure(RemoteConfigure.newBuilder().setCode1(622)
                .setDeviceInfo(RemoteDeviceInfo.newBuilder().setModel("TV").setVendor("Stand-in")
                        .setUnknown1(1).setUnknown2("1").setPackageName("tv.remote").setAppVersion("1.0"))).build());
        RemoteMessage m;
        while ((m = RemoteMessage.parseDelimitedFrom(in)) != null) {
            if (m.hasRemoteConfigure()) {
                send(out, RemoteMessage.newBuilder().setRemoteSetActive(RemoteSetActive.getDefaultInstance()).build());
            } else if (m.hasRemoteSetActive()) {
                commandOut = out;
                sessions++;
                send(out, RemoteMessage.newBuilder().setRemoteStart(RemoteStart.newBuilder().setStarted(true)).build());
            } else if (m.hasRemoteKeyInject()) {
                RemoteKeyInject key = m.getRemoteKeyInject();
                received.add(key.getKeyCode() + " " + key.getDirection());
            } else if (m.hasRemoteAppLinkLaunchRequest()) {
                String link = m.getRemoteAppLinkLaunchRequest().getAppLink();
                received.add("link " + link);
                if (installedApps.stream().noneMatch(link::startsWith)) {
                    send(out, RemoteMessage.newBuilder()
                            .setRemoteError(RemoteError.newBuilder().setValue(true).setMessage(m)).build());
                }
            } else if (m.hasRemotePingResponse()) {
                pingAnswers.add(m.getRemotePingResponse().getVal1());
            }
        }
        close(s);
    }

    private static synchronized void send(OutputStream out, RemoteMessage m) throws IOException {
        m.writeDelimitedTo(out);
        out.flush();
    }

    /** SHA-256 over client modulus, client exponent, TV modulus, TV exponent and the nonce. */
    private byte[] secret(X509Certificate client, byte[] nonce) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (X509Certificate c : new X509Certificate[]{client, certificate}) {
            RSAPublicKey k = (RSAPublicKey) c.getPublicKey();
            md.update(unsigned(k.getModulus()));
            md.update(unsigned(k.getPublicExponent()));
        }
        md.update(nonce);
        return md.digest();
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        int i = 0;
        while (i < b.length - 1 && b[i] == 0) i++;
        byte[] r = new byte[b.length - i];
        System.arraycopy(b, i, r, 0, r.length);
        return r;
    }

    private static String fingerprint(X509Certificate c) {
        return new BigInteger(1, c.getPublicKey().getEncoded()).toString(16);
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** Any client may pair; only paired clients get through the command port's handshake. */
    private class ClientCheck implements X509TrustManager {
        private final boolean pairedOnly;

        ClientCheck(boolean pairedOnly) {
            this.pairedOnly = pairedOnly;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (pairedOnly && !pairedClients.contains(fingerprint(chain[0]))) {
                throw new CertificateException("client not paired");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
