/* Stand-in for the AdES library's OCSP answer: wraps the OCSP token DSS fetched for one certificate. */
package kz.gov.quaberex.ades.cert;

import eu.europa.esig.dss.enumerations.CertificateStatus;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPToken;

import java.security.cert.X509Certificate;

public class OcspToken {

    private final OCSPToken token;

    OcspToken(OCSPToken token) {
        this.token = token;
    }

    /** The answer's status for {@code certificate}; UNKNOWN when the answer is not about it or not signed for its issuer. */
    public RevocationStatus getStatus(X509Certificate certificate) {
        if (!token.isValid() || !token.getLatestSingleResp().getCertID().getSerialNumber()
                .equals(certificate.getSerialNumber())) {
            return RevocationStatus.UNKNOWN;
        }
        CertificateStatus status = token.getStatus();
        return status == null ? RevocationStatus.UNKNOWN : RevocationStatus.valueOf(status.name());
    }
}
