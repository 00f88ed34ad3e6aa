/* Stand-in for the Kalkan ASN.1 OCTET STRING, over BouncyCastle's. */
package kz.gov.quaberex.kalkan.asn1;

import org.bouncycastle.asn1.ASN1OctetString;

public class DEROctetString extends ASN1Object {
    DEROctetString(ASN1OctetString value) {
        super(value);
    }

    public byte[] getOctets() {
        return ((ASN1OctetString) toASN1Primitive()).getOctets();
    }
}
