/* Stand-in for the AdES library's signature report: one signature or document timestamp as DSS validated it. */
package kz.gov.quaberex.ades.validation;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kz.gov.quaberex.ades.parameters.SignatureLevel;

public class SignatureReport {

    ValidationStatus status;
    SubIndication subIndication;
    String message;
    boolean documentTimestamp;
    SignatureLevel detectedLevel;
    final List<TimestampReport> timestampReports = new ArrayList<>();
    final List<CheckResult> checks = new ArrayList<>();
    final List<RevocationInfo> revocationInfos = new ArrayList<>();
    final List<X509Certificate> certificateChain = new ArrayList<>();
    X509Certificate signerCertificate;
    Date bestSignatureTime;
    boolean poeByTimestamp;
    Date claimedSigningTime;

    SignatureReport() {
    }

    public ValidationStatus getStatus() {
        return status;
    }

    public SubIndication getSubIndication() {
        return subIndication;
    }

    public String getMessage() {
        return message;
    }

    public boolean isDocumentTimestamp() {
        return documentTimestamp;
    }

    public SignatureLevel getDetectedLevel() {
        return detectedLevel;
    }

    public List<TimestampReport> getTimestampReports() {
        return timestampReports;
    }

    public List<CheckResult> getChecks() {
        return checks;
    }

    public List<RevocationInfo> getRevocationInfos() {
        return revocationInfos;
    }

    /** Signer first. */
    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }

    public X509Certificate getSignerCertificate() {
        return signerCertificate;
    }

    public Date getBestSignatureTime() {
        return bestSignatureTime;
    }

    public boolean isPoeByTimestamp() {
        return poeByTimestamp;
    }

    public Date getClaimedSigningTime() {
        return claimedSigningTime;
    }
}
