/* Stand-in for the Kalkan X.509 distinguished name: a BouncyCastle X500Name and the RDN type OIDs. */
package kz.gov.quaberex.kalkan.asn1.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class X509Name {
    public static final ASN1ObjectIdentifier CN = BCStyle.CN;
    public static final ASN1ObjectIdentifier O = BCStyle.O;
    public static final ASN1ObjectIdentifier OU = BCStyle.OU;

    private final X500Name name;

    public X509Name(X500Name name) {
        this.name = name;
    }

    public X500Name toX500Name() {
        return name;
    }
}
