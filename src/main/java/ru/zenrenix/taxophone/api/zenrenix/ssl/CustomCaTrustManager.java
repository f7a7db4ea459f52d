/*
 * Validates certificate chains first against the device's system CA store and, when that rejects a
 * chain, against a key store filled with X.509 certificates loaded from the given raw resources.
 * The constructor picks the first X509 trust manager from the system factory, then builds the
 * second one from the resource certificates, and it throws if none can be made. If both stores
 * reject a chain, the exception from the system check is rethrown, so callers see the system
 * store's reason.
 */
package ru.zenrenix.taxophone.api.zenrenix.ssl;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import ru.zenrenix.taxophone.provider.log.AppLogger;

public class CustomCaTrustManager implements X509TrustManager {

    // Trust manager backed by the system CA store
    private X509TrustManager systemTrustManager;

    /**
     * Logs each check and hands it to the system store; it reports no accepted issuers of its own.
     */
    private X509TrustManager defaultTrustManager = new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            AppLogger.getInstance().logMessage(CustomCaTrustManager.class, "CheckClientTrusted defaultTrustManager");
            systemTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            AppLogger.getInstance().logMessage(CustomCaTrustManager.class, "CheckServerTrusted defaultTrustManager");
            systemTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private X509TrustManager customTrustManager;
    /**
     * Never reassigned in this class, so every check tries the system store first and the resource
     * certificates second.
     */
    private X509TrustManager primaryTrustManager = defaultTrustManager;

    public CustomCaTrustManager(Context context, int[] resIds) throws Exception {
        TrustManagerFactory systemTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default CA certificates.
        systemTmf.init((KeyStore) null);
        for (TrustManager tm : systemTmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                systemTrustManager = (X509TrustManager) tm;
                break;
            }
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store that holds only the resource
        // certificates added below.
        keyStore.load(null, null);

        int index = 0;
        for (int resId : resIds) {
            // Load CAs from an InputStream
            // (could be from a resource or ByteArrayInputStream or ...)
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The stream is closed in finally even when parsing fails, and a parse error
            // propagates out of the constructor.
            InputStream caInput = context.getResources().openRawResource(resId);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Aliases follow resource order, so three resource ids give ca0, ca1 and ca2 and no
            // entry overwrites another, even for repeated ids.
            keyStore.setCertificateEntry("ca" + Integer.toString(index), ca);
            index ++;
        }

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        TrustManager[] trustManagers = tmf.getTrustManagers();

        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                customTrustManager = (X509TrustManager) tm;
                // Returning on the first X509TrustManager means the throw below is reached only
                // when the factory offers none.
                return;
            }
        }

        throw new Exception("Couldn't initialize");
    }

    /**
     * Returns the system-backed manager alone, not this combined one.
     */
    public X509TrustManager getPrimaryTrustManager() {
        return primaryTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // The resource certificates are consulted only after the system store throws.
            primaryTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException exception) {
            try {
                AppLogger.getInstance().logMessage(CustomCaTrustManager.class, "CheckClientTrusted myTrustManager");
                customTrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException exception2) {
                throw exception;
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            primaryTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException exception) {

            try {
                AppLogger.getInstance().logMessage(CustomCaTrustManager.class, "CheckServerTrusted myTrustManager");
                customTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException exception2) {
                throw exception;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers come only from the resource certificates, not from the system store.
        return customTrustManager.getAcceptedIssuers();
    }
}
