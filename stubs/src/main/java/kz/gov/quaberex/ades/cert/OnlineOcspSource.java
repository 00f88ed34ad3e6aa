/* Stand-in for the AdES library's online OCSP client: hands on to DSS's OnlineOCSPSource. */
package kz.gov.quaberex.ades.cert;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.spi.CertificateExtensionsUtils;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPToken;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;

import java.security.cert.X509Certificate;
import java.util.List;

public class OnlineOcspSource {

    private final OnlineOCSPSource source = new OnlineOCSPSource();

    public OnlineOcspSource(String providerName) {
        // DSS does the requests and the parsing; the provider is not needed for them
    }

    /** The responder's answer about {@code cert}, or null when the certificate names no responder. */
    public OcspToken getOcspToken(X509Certificate cert, X509Certificate issuer) throws AdesException {
        CertificateToken token = new CertificateToken(cert);
        List<String> urls = CertificateExtensionsUtils.getOCSPAccessUrls(token);
        if (urls.isEmpty()) {
            return null;
        }
        OCSPToken answer;
        try {
            answer = source.getRevocationToken(token, new CertificateToken(issuer));
        } catch (RuntimeException e) {
            throw new AdesException(AdesErrorCode.OCSP_FAILED, "OCSP request to " + urls + " failed", e);
        }
        if (answer == null) {
            throw new AdesException(AdesErrorCode.OCSP_FAILED, "No OCSP answer from " + urls);
        }
        return new OcspToken(answer);
    }

    OnlineOCSPSource toDss() {
        return source;
    }
}
