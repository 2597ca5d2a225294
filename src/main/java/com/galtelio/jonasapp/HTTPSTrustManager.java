/*
 * Provides an X509TrustManager that forwards every client and server certificate check to the
 * platform's default X509TrustManager, which is looked up once and cached in a static field.
 * allowAllSSL installs process-wide HttpsURLConnection defaults: a hostname verifier that forwards
 * to the verifier that was in place when the class loaded, and a socket factory from a TLS context
 * built with this trust manager. Connections opened after allowAllSSL runs pick up these defaults.
 */
package com.galtelio.jonasapp;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HTTPSTrustManager implements X509TrustManager {

    private static final X509Certificate[] acceptedIssuers = new X509Certificate[] {};

    /**
     * Captured at class initialization, before allowAllSSL replaces the default, so the installed
     * verifier calls the earlier platform verifier rather than itself.
     */
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    private static X509TrustManager platformTrustManager;

    /**
     * Synchronized so that concurrent first calls share one cached manager, the first
     * X509TrustManager from a factory initialized with a null KeyStore, which means the system
     * trust store. Lookup errors become CertificateException, so a check fails rather than passes,
     * and since nothing is cached on failure, the next call tries again.
     */
    private static synchronized X509TrustManager getPlatformTrustManager() throws CertificateException {
        if (platformTrustManager == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        platformTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                throw new CertificateException(e);
            }
            if (platformTrustManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
        }
        return platformTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        getPlatformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        getPlatformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return getPlatformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // Falls back to the empty array when no platform manager can be found.
            return acceptedIssuers;
        }
    }

    private static TrustManager[] trustManagers;

    public static void allowAllSSL() {

        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return platformHostnameVerifier.verify(hostname, session);
            }
        });

        SSLContext context = null;

        // Built once and reused, so repeated calls share a single HTTPSTrustManager instance.
        if (trustManagers == null) {
            trustManagers = new TrustManager[] { new HTTPSTrustManager() };
        }

        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(context != null? context.getSocketFactory() : null);
    }

}
