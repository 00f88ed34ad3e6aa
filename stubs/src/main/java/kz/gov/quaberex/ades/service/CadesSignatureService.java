/* Stand-in for the AdES library's CAdES service, handing on to DSS's CAdESService. */
package kz.gov.quaberex.ades.service;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;

import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.document.AdesDocument;
import kz.gov.quaberex.ades.document.MimeType;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.parameters.AbstractSignatureParameters;
import kz.gov.quaberex.ades.parameters.CadesSignatureParameters;
import kz.gov.quaberex.ades.parameters.SignaturePackaging;
import kz.gov.quaberex.ades.tsp.TspSource;

public class CadesSignatureService extends DssSignatureService<CadesSignatureParameters, CAdESSignatureParameters> {

    public CadesSignatureService(CertificateVerifier verifier, TspSource tspSource) {
        super(verifier, tspSource, "CAdES", MimeType.BINARY, CAdESService::new);
    }

    @Override
    CAdESSignatureParameters newParameters(AbstractSignatureParameters parameters) {
        CAdESSignatureParameters result = new CAdESSignatureParameters();
        result.setSignaturePackaging(packaging(parameters.getPackaging(), SignaturePackaging.ENVELOPING));
        return result;
    }

    /** Adds a parallel signer to an existing CMS that carries its content. */
    public AdesDocument coSign(AdesDocument signed, CadesSignatureParameters parameters) throws AdesException {
        try {
            if (new CMSSignedData(signed.getBytes()).getSignedContent() == null) {
                throw new AdesException(AdesErrorCode.UNSUPPORTED_OPERATION,
                        "Detached CMS: co-signing needs the signed content");
            }
        } catch (CMSException | RuntimeException e) {
            throw new AdesException(AdesErrorCode.INVALID_DOCUMENT, e.getMessage(), e);
        }
        parameters.setPackaging(SignaturePackaging.ENVELOPING);
        return sign(signed, parameters);
    }
}
