/*
 * OkHttp Platform that runs TLS through Conscrypt. create returns an instance only when the
 * Conscrypt class loads and reports itself available; otherwise it returns null. getSSLContext
 * builds contexts from a Conscrypt provider. The socket and factory hooks apply Conscrypt settings
 * only to Conscrypt objects and hand anything else to the base Platform.
 */
package app.ssl;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.platform.Platform;

import org.conscrypt.Conscrypt;

/**
 * 为使用Conscrypt的平台提供平台行为
 *
 */
public class ConscryptPlatform extends Platform {
    private ConscryptPlatform() {
    }

    public static ConscryptPlatform create() {
        try {
            // 加载Conscrypt类
            Class.forName("org.conscrypt.Conscrypt");

            // 检查是否成功安装提供者。
            if (!Conscrypt.isAvailable()) {
                // The class is present but the provider cannot be used here.
                return null;
            }

            return new ConscryptPlatform();
        } catch (ClassNotFoundException ignored) {
        }

        // Reached when the Conscrypt class is not on the classpath.
        return null;
    }

    private Provider buildProvider() {
        // A new provider is built on each call, with Conscrypt's own trust manager.
        return Conscrypt.newProviderBuilder().provideTrustManager().build();
    }

    @Override
    public void configureSslSocketFactory(SSLSocketFactory socketFactory) {
        if (Conscrypt.isConscrypt(socketFactory)) {
            // Switches this factory to Conscrypt's engine-based sockets.
            Conscrypt.setUseEngineSocket(socketFactory, true);
        }
    }

    @Override public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) throws IOException {
        if (Conscrypt.isConscrypt(sslSocket)) {
            // Session tickets and the SNI hostname are set only when a hostname is known.
            if (hostname != null) {
                Conscrypt.setUseSessionTickets(sslSocket, true);
                Conscrypt.setHostname(sslSocket, hostname);
            }

            // Enable ALPN.
            String[] alpnProtocolsArray = (String[]) Platform.alpnProtocolNames(protocols).toArray(new String[0]);
            // ALPN names come from OkHttp's protocol list and are sent for every Conscrypt socket.
            Conscrypt.setApplicationProtocols(sslSocket, alpnProtocolsArray);
        } else {
            super.configureTlsExtensions(sslSocket, hostname, protocols);
        }
    }

    @Override
    public SSLContext getSSLContext() {
        try {
            // Tries TLSv1.3 first, then generic TLS; if both fail, it throws IllegalStateException
            // with the first failure as the cause.
            return SSLContext.getInstance("TLSv1.3", buildProvider());
        } catch (NoSuchAlgorithmException e) {
            try {
                return SSLContext.getInstance("TLS", buildProvider());
            } catch (NoSuchAlgorithmException ignored) {
                throw new IllegalStateException("No TLS provider", e);
            }
        }
    }

    @Override
    public String getSelectedProtocol(SSLSocket sslSocket) {
        if (!Conscrypt.isConscrypt(sslSocket)) {
            return super.getSelectedProtocol(sslSocket);
        }
        // Reports the ALPN protocol that Conscrypt negotiated on this socket.
        return Conscrypt.getApplicationProtocol(sslSocket);
    }
}
