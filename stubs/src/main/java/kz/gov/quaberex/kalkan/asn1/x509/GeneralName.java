/* Stand-in for the Kalkan X.509 GeneralName, over BouncyCastle's. */
package kz.gov.quaberex.kalkan.asn1.x509;

public class GeneralName {
    public static final int uniformResourceIdentifier = org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier;

    private final org.bouncycastle.asn1.x509.GeneralName name;

    GeneralName(org.bouncycastle.asn1.x509.GeneralName name) {
        this.name = name;
    }

    public int getTagNo() {
        return name.getTagNo();
    }

    /** The name's value (a BouncyCastle ASN.1 object). */
    public Object getName() {
        return name.getName();
    }
}
