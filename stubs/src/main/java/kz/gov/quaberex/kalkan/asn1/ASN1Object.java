/* Stand-in for the Kalkan ASN.1 base object: wraps a BouncyCastle primitive, parsed by BouncyCastle. */
package kz.gov.quaberex.kalkan.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1Object {
    private final ASN1Primitive primitive;

    protected ASN1Object(ASN1Primitive primitive) {
        this.primitive = primitive;
    }

    public static ASN1Object fromByteArray(byte[] data) throws IOException {
        ASN1Primitive p = ASN1Primitive.fromByteArray(data);
        return p instanceof ASN1OctetString ? new DEROctetString((ASN1OctetString) p) : new ASN1Object(p);
    }

    /** The BouncyCastle form of this object. */
    public ASN1Primitive toASN1Primitive() {
        return primitive;
    }

    /** Unwraps a stand-in object for BouncyCastle's getInstance methods. */
    public static Object unwrap(Object o) {
        return o instanceof ASN1Object ? ((ASN1Object) o).primitive : o;
    }
}
