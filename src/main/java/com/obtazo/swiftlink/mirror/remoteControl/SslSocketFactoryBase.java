/*
 * Builds a TLS socket factory for subclasses. Client authentication uses an RSA key pair held in
 * AndroidKeyStore under a fixed alias, which is created on first use. Server certificates are
 * judged by RemoteTrustManager for the pinned host. createSocketFactory stores the factory in a
 * shared field and also returns it.
 */
package com.obtazo.swiftlink.mirror.remoteControl;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.security.auth.x500.X500Principal;

public abstract class SslSocketFactoryBase {
    /**
     * Set by createSocketFactory and read by subclasses. It stays null until that method has run.
     */
    protected SSLSocketFactory sslSocketFactory;

    /**
     * Generates an RSA key pair inside AndroidKeyStore under the given alias, with a self-signed
     * certificate for CN=Android Client and serial number 1. The pair is not returned; it is found
     * later through the keystore by its alias.
     */
    private void createKeyPair(String keystoreAlias, Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate is valid from now until the same moment ten years later.
        end.add(Calendar.YEAR, 10);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keystoreAlias)
                .setSubject(new X500Principal("CN=Android Client"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        gen.initialize(spec);
        gen.generateKeyPair();
    }

    protected SSLSocketFactory createSocketFactory(Context context, String pinnedHost) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Server certificates are checked by RemoteTrustManager rather than the platform default:
        // against the one remembered for pinnedHost, or not at all when it is null.
        sslContext.init(createKeyManagers(context), new TrustManager[]{new RemoteTrustManager(pinnedHost)}, new SecureRandom());
        sslSocketFactory = sslContext.getSocketFactory();
        return sslSocketFactory;
    }
    /**
     * Any keystore or key-generation failure is rethrown as an unchecked RuntimeException, so
     * callers need no checked handling.
     */
    protected KeyManager[] createKeyManagers(Context context) {
        try
        {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with a null parameter, before its aliases can be
            // queried.
            keyStore.load(null);
            if (! keyStore.containsAlias("ssl_client_cert_1001TVs")) createKeyPair("ssl_client_cert_1001TVs", context);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // A null password is passed because AndroidKeyStore entries are not
            // password-protected.
            keyManagerFactory.init(keyStore, null);
            return keyManagerFactory.getKeyManagers();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to get key managers from Android KeyStore", e);
        }
    }
}
