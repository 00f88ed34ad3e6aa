/* Stand-in for the Kalkan ASN.1 IA5String, over BouncyCastle's. */
package kz.gov.quaberex.kalkan.asn1;

import org.bouncycastle.asn1.ASN1IA5String;

public class DERIA5String extends ASN1Object {
    private DERIA5String(ASN1IA5String value) {
        super(value.toASN1Primitive());
    }

    public static DERIA5String getInstance(Object o) {
        return new DERIA5String(ASN1IA5String.getInstance(unwrap(o)));
    }

    public String getString() {
        return ((ASN1IA5String) toASN1Primitive()).getString();
    }
}
