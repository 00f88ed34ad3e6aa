/* Stand-in for the AdES library's fixed set of trust anchors. */
package kz.gov.quaberex.ades.cert;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class StaticTrustedCertificateSource {

    private final List<X509Certificate> certificates;

    public StaticTrustedCertificateSource(List<X509Certificate> certificates) {
        this.certificates = new ArrayList<>(certificates);
    }

    List<X509Certificate> getCertificates() {
        return certificates;
    }
}
