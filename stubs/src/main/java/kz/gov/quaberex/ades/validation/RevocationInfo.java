/* Stand-in for the AdES library's revocation entry: one OCSP response or CRL DSS used. */
package kz.gov.quaberex.ades.validation;

import java.security.cert.X509Certificate;
import java.util.Date;

import kz.gov.quaberex.ades.cert.RevocationStatus;

public class RevocationInfo {

    String type;
    X509Certificate subject;
    RevocationStatus status;
    Date producedAt;
    Date nextUpdate;

    RevocationInfo() {
    }

    /** "OCSP" or "CRL". */
    public String getType() {
        return type;
    }

    public X509Certificate getSubject() {
        return subject;
    }

    public RevocationStatus getStatus() {
        return status;
    }

    public Date getProducedAt() {
        return producedAt;
    }

    public Date getNextUpdate() {
        return nextUpdate;
    }
}
