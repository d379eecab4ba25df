/*
 * Changes the TLS setup of one HTTPS connection: it builds a fresh TLS context whose trust manager
 * rejects no server certificate chain, and a host name verifier that accepts every name.
 */
package com.media.cache.utils;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpUtils {
    /** Makes connection accept any certificate and host name. */
    public static void trustAllCert(HttpsURLConnection connection) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // The empty check methods throw nothing, so any chain passes; the null key managers
            // mean no client certificate is offered.
            context.init(null, new TrustManager[]{new X509TrustManager() {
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
            }}, new SecureRandom());
            // Applies only to this connection object; other connections keep the default factory
            // and verifier.
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            // On failure the connection keeps its default TLS settings, and the caller is not
            // told.
            LogUtils.w("trustAllCert failed, exception=" + e.getMessage());
        }
    }
}
