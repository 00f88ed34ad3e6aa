/* Stand-in for the AdES library's common service part: signing through a DSS service, validation through DssValidation. */
package kz.gov.quaberex.ades.service;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.DSSUtils;

import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.document.AdesDocument;
import kz.gov.quaberex.ades.document.ByteArrayDocument;
import kz.gov.quaberex.ades.document.MimeType;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.parameters.AbstractSignatureParameters;
import kz.gov.quaberex.ades.parameters.SignaturePackaging;
import kz.gov.quaberex.ades.token.SigningCredential;
import kz.gov.quaberex.ades.tsp.TspSource;
import kz.gov.quaberex.ades.validation.DssValidation;
import kz.gov.quaberex.ades.validation.ValidationReport;

abstract class DssSignatureService<P extends AbstractSignatureParameters,
        D extends eu.europa.esig.dss.signature.AbstractSignatureParameters<?>> implements DocumentSignatureService<P> {

    private final CertificateVerifier verifier;
    private final eu.europa.esig.dss.signature.DocumentSignatureService<D, ?> dss;
    private final String format;
    private final MimeType outputType;

    DssSignatureService(CertificateVerifier verifier, TspSource tspSource, String format, MimeType outputType,
            Function<eu.europa.esig.dss.spi.validation.CertificateVerifier,
                    eu.europa.esig.dss.signature.DocumentSignatureService<D, ?>> factory) {
        this.verifier = verifier;
        this.format = format;
        this.outputType = outputType;
        this.dss = factory.apply(verifier.toDssVerifier());
        if (tspSource != null) {
            dss.setTspSource((algorithm, digest) -> {
                try {
                    return tspSource.getTimeStampResponse(algorithm, digest);
                } catch (RuntimeException e) {
                    throw new TspFailure(e);
                }
            });
        }
    }

    /** The DSS parameters of the format, with its own fields filled in. */
    abstract D newParameters(AbstractSignatureParameters parameters);

    @Override
    public AdesDocument sign(AdesDocument document, AbstractSignatureParameters parameters) throws AdesException {
        SigningCredential credential = parameters.getCredential();
        if (credential == null) {
            throw new AdesException(AdesErrorCode.KEY_ACCESS_FAILED, "No signing credential");
        }
        D dssParameters = newParameters(parameters);
        dssParameters.setSignatureLevel(eu.europa.esig.dss.enumerations.SignatureLevel
                .valueOf(format + "_BASELINE_" + parameters.getLevel().name()));
        List<CertificateToken> chain = new ArrayList<>();
        credential.getCertificateChain().forEach(c -> chain.add(new CertificateToken(c)));
        dssParameters.setSigningCertificate(chain.get(0));
        dssParameters.setCertificateChain(chain);
        dssParameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
        try {
            DSSDocument toSign = new InMemoryDocument(document.getBytes(), document.getName(),
                    document.getMimeType().toDss());
            ToBeSigned data = dss.getDataToSign(toSign, dssParameters);
            SignatureValue value = credential.sign(data, dssParameters.getDigestAlgorithm());
            DSSDocument signed = dss.signDocument(toSign, dssParameters, value);
            return new ByteArrayDocument(DSSUtils.toByteArray(signed), document.getName(), outputType);
        } catch (UncheckedIOException e) {
            throw new AdesException(AdesErrorCode.INVALID_DOCUMENT, e.getCause().getMessage(), e);
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof TspFailure) {
                    throw new AdesException(AdesErrorCode.TSP_FAILED, t.getCause().getMessage(), e);
                }
            }
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, e.getMessage(), e);
        }
    }

    @Override
    public ValidationReport validate(AdesDocument signed) throws AdesException {
        return DssValidation.validate(signed, null, verifier);
    }

    @Override
    public ValidationReport validate(AdesDocument signed, AdesDocument detachedContent) throws AdesException {
        return DssValidation.validate(signed, detachedContent, verifier);
    }

    static eu.europa.esig.dss.enumerations.SignaturePackaging packaging(SignaturePackaging packaging,
            SignaturePackaging fallback) {
        return eu.europa.esig.dss.enumerations.SignaturePackaging
                .valueOf((packaging != null ? packaging : fallback).name());
    }

    /** A failure of the time-stamp source, told apart from the other signing failures. */
    private static final class TspFailure extends DSSException {

        TspFailure(RuntimeException cause) {
            super(cause.getMessage(), cause);
        }
    }
}
