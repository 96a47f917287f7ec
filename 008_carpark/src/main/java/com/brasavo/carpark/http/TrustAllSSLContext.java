/*
 * Provides one lazily created TLS SSLContext, initialised with a single X509TrustManager whose
 * check methods return without throwing for any chain, along with that manager and a
 * HostnameVerifier that returns true for every host name. OkHttpAsyncHttpClient.setTrustAll wires
 * these three into an OkHttpClient.Builder.
 */
package com.brasavo.carpark.http;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class TrustAllSSLContext {
    private static SSLContext sslContext;

    /**
     * Built on first call with no key managers, the shared trust manager and a new SecureRandom.
     * The field is assigned only after init succeeds, so a failure is rethrown unchecked and the
     * next call tries again.
     */
    public static SSLContext getSSLContext() {
        if (sslContext == null) {
            synchronized (TrustAllSSLContext.class) {
                if (sslContext == null) {
                    try {
                        SSLContext context = SSLContext.getInstance("TLS");
                        context.init(null, getTrustManager(), new SecureRandom());
                        sslContext = context;
                    } catch (Throwable ex) {
                        throw new RuntimeException(ex.getMessage(), ex);
                    }
                }
            }
        }

        return sslContext;
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        return getSSLContext().getSocketFactory();
    }

    private static final TrustManager[] trustManagers = new TrustManager[] {
            new X509TrustManager() {
                X509Certificate[] cate;

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {

                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // The empty issuer array is created once and then reused.
                    if (cate == null) {
                        cate = new X509Certificate[0];
                    }
                    return cate;
                }
            }
    };
    public static TrustManager[] getTrustManager() {
        return trustManagers;
    }

    public static X509TrustManager getX509TrustManager() {
        // The cast holds because the array's only element is the X509TrustManager above.
        return (X509TrustManager)trustManagers[0];
    }

    public static final HostnameVerifier allHostsVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
}
