/*
 * Stand-in for the AdES library's validation engine: runs DSS's document validator with the verifier's
 * trust anchors and revocation sources, and turns DSS's simple, detailed and diagnostic reports into a
 * ValidationReport.
 */
package kz.gov.quaberex.ades.validation;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.europa.esig.dss.detailedreport.DetailedReport;
import eu.europa.esig.dss.detailedreport.jaxb.XmlBasicBuildingBlocks;
import eu.europa.esig.dss.detailedreport.jaxb.XmlConstraintsConclusion;
import eu.europa.esig.dss.detailedreport.jaxb.XmlMessage;
import eu.europa.esig.dss.detailedreport.jaxb.XmlProofOfExistence;
import eu.europa.esig.dss.detailedreport.jaxb.XmlSubXCV;
import eu.europa.esig.dss.diagnostic.AbstractTokenProxy;
import eu.europa.esig.dss.diagnostic.CertificateRevocationWrapper;
import eu.europa.esig.dss.diagnostic.CertificateWrapper;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.diagnostic.TimestampWrapper;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.TokenExtractionStrategy;
import eu.europa.esig.dss.jaxb.object.Message;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.cert.RevocationStatus;
import kz.gov.quaberex.ades.document.AdesDocument;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.parameters.SignatureLevel;

public final class DssValidation {

    private DssValidation() {
    }

    public static ValidationReport validate(AdesDocument signed, AdesDocument detachedOrNull,
            CertificateVerifier verifier) throws AdesException {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // DSS finds its validators and utilities through ServiceLoader, which reads the context class loader
        thread.setContextClassLoader(DssValidation.class.getClassLoader());
        try {
            SignedDocumentValidator validator;
            try {
                validator = SignedDocumentValidator.fromDocument(toDss(signed));
            } catch (RuntimeException e) {
                throw new AdesException(AdesErrorCode.INVALID_DOCUMENT, e.getMessage(), e);
            }
            validator.setCertificateVerifier(verifier.toDssVerifier());
            validator.setTokenExtractionStrategy(TokenExtractionStrategy.EXTRACT_CERTIFICATES_ONLY);
            if (detachedOrNull != null) {
                validator.setDetachedContents(Collections.singletonList(toDss(detachedOrNull)));
            }
            ValidationReport report = report(validator.validateDocument());
            if (report.signatureReports.isEmpty()) {
                throw new AdesException(AdesErrorCode.INVALID_DOCUMENT, "No signature found in " + signed.getName());
            }
            return report;
        } catch (RuntimeException e) {
            throw new AdesException(AdesErrorCode.VALIDATION_FAILED, e.getMessage(), e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static DSSDocument toDss(AdesDocument document) {
        return new InMemoryDocument(document.getBytes(), document.getName(), document.getMimeType().toDss());
    }

    private static ValidationReport report(Reports reports) {
        ValidationReport report = new ValidationReport();
        for (SignatureWrapper signature : reports.getDiagnosticData().getSignatures()) {
            SignatureReport result = token(reports, signature, signature.getCertificateChain());
            result.detectedLevel = level(signature.getSignatureFormat().name());
            result.claimedSigningTime = signature.getClaimedSigningTime();
            XmlProofOfExistence poe = reports.getDetailedReport().getBestProofOfExistence(signature.getId());
            result.bestSignatureTime = poe != null ? poe.getTime()
                    : reports.getDetailedReport().getBestSignatureTime(signature.getId());
            result.poeByTimestamp = poe != null && poe.getTimestampId() != null;
            List<String> archival = new ArrayList<>();
            for (TimestampWrapper timestamp : signature.getALevelTimestamps()) {
                archival.add(timestamp.getId());
            }
            for (TimestampWrapper timestamp : signature.getTimestampList()) {
                if (!timestamp.getType().isContentTimestamp()) {
                    result.timestampReports.add(timestamp(reports, timestamp, archival.contains(timestamp.getId())
                            ? TimestampReport.Type.ARCHIVE : TimestampReport.Type.SIGNATURE));
                }
            }
            report.signatureReports.add(result);
        }
        for (TimestampWrapper timestamp : reports.getDiagnosticData().getTimestampList()) {
            if (timestamp.getType().isDocumentTimestamp()) {
                SignatureReport result = token(reports, timestamp, timestamp.getCertificateChain());
                result.documentTimestamp = true;
                result.bestSignatureTime = timestamp.getProductionTime();
                result.poeByTimestamp = true;
                result.timestampReports.add(timestamp(reports, timestamp, TimestampReport.Type.DOCUMENT));
                report.signatureReports.add(result);
            }
        }
        report.status = ValidationStatus.VALID;
        for (SignatureReport result : report.signatureReports) {
            if (result.status == ValidationStatus.INVALID
                    || result.status == ValidationStatus.INDETERMINATE && report.status == ValidationStatus.VALID) {
                report.status = result.status;
            }
        }
        return report;
    }

    /** What signatures and document timestamps share: status, sub-indication, message, checks, certificates. */
    private static SignatureReport token(Reports reports, AbstractTokenProxy token, List<CertificateWrapper> chain) {
        String id = token.getId();
        DetailedReport detailed = reports.getDetailedReport();
        XmlBasicBuildingBlocks blocks = detailed.getBasicBuildingBlockById(id);
        SignatureReport result = new SignatureReport();
        result.status = status(reports.getSimpleReport().getIndication(id));
        eu.europa.esig.dss.enumerations.SubIndication sub = reports.getSimpleReport().getSubIndication(id);
        if (sub != null) {
            XmlSubXCV signer = detailed.getSigningCertificate(id);
            if (token.getSignatureAlgorithm() == null) { // DSS did not recognise the algorithm
                result.subIndication = SubIndication.UNSUPPORTED;
            } else if (blocks != null && failedWith(blocks.getISC(), "BBB_ICS_ICDVV")) {
                result.subIndication = SubIndication.CERT_HASH_MISMATCH;
            } else if (sub == eu.europa.esig.dss.enumerations.SubIndication.CHAIN_CONSTRAINTS_FAILURE
                    && signer != null && signer.getConclusion() != null
                    && signer.getConclusion().getSubIndication() == sub) {
                result.subIndication = SubIndication.SIGNING_CERTIFICATE_CONSTRAINTS;
            } else {
                result.subIndication = SubIndication.valueOf(sub.name());
            }
        }
        List<String> errors = new ArrayList<>();
        for (Message message : reports.getSimpleReport().getAdESValidationErrors(id)) {
            errors.add(message.getValue());
        }
        result.message = errors.isEmpty() ? null : String.join("; ", errors);
        for (Check check : Check.values()) {
            result.checks.add(check(check, blocks == null ? null : step(blocks, check)));
        }
        for (CertificateWrapper certificate : chain) {
            X509Certificate x509 = x509(certificate.getBinaries());
            result.certificateChain.add(x509);
            List<CertificateRevocationWrapper> revocations = certificate.isTrusted()
                    ? Collections.emptyList() : certificate.getCertificateRevocationData();
            for (CertificateRevocationWrapper revocation : revocations) {
                RevocationInfo info = new RevocationInfo();
                info.type = revocation.getRevocationType().name();
                info.subject = x509;
                info.status = RevocationStatus.valueOf(revocation.getStatus().name());
                info.producedAt = revocation.getProductionDate();
                info.nextUpdate = revocation.getNextUpdate();
                result.revocationInfos.add(info);
            }
        }
        result.signerCertificate = result.certificateChain.isEmpty() ? null : result.certificateChain.get(0);
        return result;
    }

    private static TimestampReport timestamp(Reports reports, TimestampWrapper timestamp, TimestampReport.Type type) {
        TimestampReport result = new TimestampReport();
        result.type = type;
        result.valid = reports.getDetailedReport().getBasicTimestampValidationIndication(timestamp.getId())
                == Indication.PASSED;
        result.signatureValid = timestamp.isSignatureValid();
        result.messageImprintValid = timestamp.isMessageImprintDataIntact();
        result.genTime = timestamp.getProductionTime();
        CertificateWrapper tsa = timestamp.getSigningCertificate();
        result.tsaCertificate = tsa == null ? null : x509(tsa.getBinaries());
        return result;
    }

    private static XmlConstraintsConclusion step(XmlBasicBuildingBlocks blocks, Check check) {
        switch (check) {
            case FORMAT:
                return blocks.getFC();
            case SIGNING_CERTIFICATE:
                return blocks.getISC();
            case VALIDATION_CONTEXT:
                return blocks.getVCI();
            case CERTIFICATE_CHAIN:
                return blocks.getXCV();
            case CRYPTOGRAPHIC:
                return blocks.getCV();
            default:
                return blocks.getSAV();
        }
    }

    private static CheckResult check(Check check, XmlConstraintsConclusion block) {
        if (block == null || block.getConclusion() == null) {
            return new CheckResult(check, CheckResult.Outcome.SKIPPED, null);
        }
        if (block.getConclusion().getIndication() == Indication.PASSED) {
            return new CheckResult(check, CheckResult.Outcome.PASSED, null);
        }
        List<String> errors = new ArrayList<>();
        for (XmlMessage message : block.getConclusion().getErrors()) {
            errors.add(message.getValue());
        }
        return new CheckResult(check, CheckResult.Outcome.FAILED, errors.isEmpty() ? null : String.join("; ", errors));
    }

    private static boolean failedWith(XmlConstraintsConclusion block, String keyPrefix) {
        if (block == null || block.getConclusion() == null) {
            return false;
        }
        for (XmlMessage message : block.getConclusion().getErrors()) {
            if (message.getKey() != null && message.getKey().startsWith(keyPrefix)) {
                return true;
            }
        }
        return false;
    }

    private static ValidationStatus status(Indication indication) {
        if (indication == Indication.TOTAL_PASSED || indication == Indication.PASSED) {
            return ValidationStatus.VALID;
        }
        if (indication == Indication.TOTAL_FAILED || indication == Indication.FAILED) {
            return ValidationStatus.INVALID;
        }
        return ValidationStatus.INDETERMINATE;
    }

    /** The baseline level of a DSS signature format name such as CAdES_BASELINE_LT, XAdES_A or PKCS7_T. */
    private static SignatureLevel level(String format) {
        switch (format.substring(format.lastIndexOf('_') + 1)) {
            case "B":
            case "BES":
            case "EPES":
                return SignatureLevel.B;
            case "T":
            case "C":
            case "X":
                return SignatureLevel.T;
            case "LT":
            case "XL":
            case "LTV":
                return SignatureLevel.LT;
            case "LTA":
            case "A":
                return SignatureLevel.LTA;
            default:
                return null;
        }
    }

    private static X509Certificate x509(byte[] encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        }
    }
}
