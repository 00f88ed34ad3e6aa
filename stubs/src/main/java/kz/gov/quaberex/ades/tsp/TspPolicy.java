/* Stand-in for the AdES library's TSA policies of the national CA, one per key algorithm family. */
package kz.gov.quaberex.ades.tsp;

import java.util.Locale;

public enum TspPolicy {

    RSA("1.2.398.3.3.2.6.1"),
    GOST("1.2.398.3.3.2.6.2"),
    GOST2015("1.2.398.3.3.2.6.3");

    private final String oid;

    TspPolicy(String oid) {
        this.oid = oid;
    }

    String getOid() {
        return oid;
    }

    /** The policy for a signature algorithm name: GOST 2015 (34.10-2012 keys), older GOST, else the RSA/EC one. */
    public static TspPolicy forSignatureAlgorithm(String algorithm) {
        String name = algorithm == null ? "" : algorithm.toUpperCase(Locale.ROOT);
        if (!name.contains("GOST")) {
            return RSA;
        }
        return name.contains("2015") || name.contains("2012") ? GOST2015 : GOST;
    }
}
