/* Stand-in for the AdES library's timestamp report: one timestamp token of DSS's diagnostic data. */
package kz.gov.quaberex.ades.validation;

import java.security.cert.X509Certificate;
import java.util.Date;

public class TimestampReport {

    public enum Type {
        SIGNATURE, ARCHIVE, DOCUMENT
    }

    Type type;
    boolean valid;
    boolean signatureValid;
    boolean messageImprintValid;
    Date genTime;
    X509Certificate tsaCertificate;

    TimestampReport() {
    }

    public Type getType() {
        return type;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isSignatureValid() {
        return signatureValid;
    }

    public boolean isMessageImprintValid() {
        return messageImprintValid;
    }

    public Date getGenTime() {
        return genTime;
    }

    public X509Certificate getTsaCertificate() {
        return tsaCertificate;
    }
}
