package com.obtazo.swiftlink.mirror.remoteControl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificate a TV presents: Android TVs sign their own, so no authority vouches for
 * it. The pairing secret binds the session to that certificate instead.
 */
public class RemoteTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
