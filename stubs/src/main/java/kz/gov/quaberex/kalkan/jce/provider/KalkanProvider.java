/* Stand-in for the Kalkan JCA provider: a provider named KALKAN offering BouncyCastle's services. */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.Provider;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {
    public static final String PROVIDER_NAME = "KALKAN";

    public KalkanProvider() {
        super(PROVIDER_NAME, "1.0", "KALKAN (BouncyCastle services)");
        // Copy BouncyCastle's algorithm, alias and attribute entries; the provider's own identity stays KALKAN.
        for (Map.Entry<Object, Object> e : new BouncyCastleProvider().entrySet()) {
            if (!String.valueOf(e.getKey()).startsWith("Provider.")) {
                put(e.getKey(), e.getValue());
            }
        }
    }
}
