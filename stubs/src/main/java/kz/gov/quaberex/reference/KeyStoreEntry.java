/* Stand-in for the Kalkan keystore entry: the entry's certificate, subject and issuer CN, signature algorithm. */
package kz.gov.quaberex.reference;

import java.security.cert.X509Certificate;

import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.provider.utils.X509Util;

public class KeyStoreEntry {
    private final X509Certificate certificate;

    public KeyStoreEntry(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /** The entry's certificate, or null when it has none. */
    public X509Certificate getX509Certificate() {
        return certificate;
    }

    public String getSubjectCn() {
        return certificate == null ? null : X509Util.getRdn(X509Util.getSubjectDN(certificate), X509Name.CN, 0);
    }

    public String getIssuerCn() {
        return certificate == null ? null : X509Util.getRdn(X509Util.getIssuerDN(certificate), X509Name.CN, 0);
    }

    public String getAlgorithm() {
        return certificate == null ? null : certificate.getSigAlgName();
    }
}
