/* Stand-in for the Kalkan AuthorityInformationAccess extension value, parsed by BouncyCastle. */
package kz.gov.quaberex.kalkan.asn1.x509;

import kz.gov.quaberex.kalkan.asn1.ASN1Object;

public class AuthorityInformationAccess {
    private final org.bouncycastle.asn1.x509.AuthorityInformationAccess aia;

    private AuthorityInformationAccess(org.bouncycastle.asn1.x509.AuthorityInformationAccess aia) {
        this.aia = aia;
    }

    public static AuthorityInformationAccess getInstance(Object o) {
        return new AuthorityInformationAccess(
                org.bouncycastle.asn1.x509.AuthorityInformationAccess.getInstance(ASN1Object.unwrap(o)));
    }

    public AccessDescription[] getAccessDescriptions() {
        org.bouncycastle.asn1.x509.AccessDescription[] src = aia.getAccessDescriptions();
        AccessDescription[] out = new AccessDescription[src.length];
        for (int i = 0; i < src.length; i++) {
            out[i] = new AccessDescription(src[i]);
        }
        return out;
    }
}
