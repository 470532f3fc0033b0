package com.obtazo.swiftlink.mirror.remoteControl;

import android.content.Context;
import android.util.Base64;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Checks the certificate a TV presents: Android TVs sign their own, so no authority vouches for
 * it. Pairing accepts it, as the pairing secret binds the session to it, and pin remembers it for
 * the TV's host; a connection for that host then accepts only that certificate. A host with none
 * remembered, paired before certificates were kept, is accepted as before.
 */
public class RemoteTrustManager implements X509TrustManager {
    private final String pinnedHost;

    /**
     * pinnedHost is the TV whose remembered certificate is required; null accepts any, as pairing
     * does.
     */
    public RemoteTrustManager(String pinnedHost) {
        this.pinnedHost = pinnedHost;
    }

    /**
     * Remembers, in the application's preference file, the certificate the TV at host presented
     * when its pairing code was accepted.
     */
    public static void pin(String host, Certificate certificate) throws CertificateException {
        MirrorApplication.getInstance().getSharedPreferences("pref_file_application", Context.MODE_PRIVATE).edit()
                .putString("pref_key_tv_certificate_" + host, Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP)).apply();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        String pinned = pinnedHost == null ? null : MirrorApplication.getInstance().getSharedPreferences("pref_file_application",
                Context.MODE_PRIVATE).getString("pref_key_tv_certificate_" + pinnedHost, null);
        if (pinned != null && !pinned.equals(Base64.encodeToString(chain[0].getEncoded(), Base64.NO_WRAP))) {
            throw new CertificateException("The TV at " + pinnedHost + " presented another certificate than when paired");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
