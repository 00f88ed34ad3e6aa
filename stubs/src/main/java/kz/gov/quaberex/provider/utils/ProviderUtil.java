/* Stand-in for the Kalkan provider utilities: gives the registered KALKAN provider. */
package kz.gov.quaberex.provider.utils;

import java.security.Provider;
import java.security.Security;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

public final class ProviderUtil {
    private ProviderUtil() {
    }

    /** The registered KALKAN provider, registering one when there is none. */
    public static synchronized Provider loadKalkanProvider() {
        Provider provider = Security.getProvider(KalkanProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new KalkanProvider();
            Security.addProvider(provider);
        }
        return provider;
    }
}
