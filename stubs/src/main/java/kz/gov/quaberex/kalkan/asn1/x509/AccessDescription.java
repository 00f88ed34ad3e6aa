/* Stand-in for the Kalkan AIA access description, over BouncyCastle's. */
package kz.gov.quaberex.kalkan.asn1.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class AccessDescription {
    private final org.bouncycastle.asn1.x509.AccessDescription description;

    AccessDescription(org.bouncycastle.asn1.x509.AccessDescription description) {
        this.description = description;
    }

    public ASN1ObjectIdentifier getAccessMethod() {
        return description.getAccessMethod();
    }

    public GeneralName getAccessLocation() {
        return new GeneralName(description.getAccessLocation());
    }
}
