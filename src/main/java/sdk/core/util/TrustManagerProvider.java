/*
 * Hands out the platform's trust managers; QuickLoginTest takes the first of them as an
 * X509TrustManager.
 */
package sdk.core.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TrustManagerProvider {
    /** The platform's default trust managers, on its default key store. */
    public static TrustManager[] getTrustManagers() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's installed CA certificates; init must
        // precede getTrustManagers.
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }
}
