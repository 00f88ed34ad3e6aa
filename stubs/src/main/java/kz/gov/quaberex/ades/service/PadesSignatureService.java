/* Stand-in for the AdES library's PAdES service, handing on to DSS's PAdESService (PDFBox). */
package kz.gov.quaberex.ades.service;

import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;

import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.document.MimeType;
import kz.gov.quaberex.ades.parameters.AbstractSignatureParameters;
import kz.gov.quaberex.ades.parameters.PadesSignatureParameters;
import kz.gov.quaberex.ades.tsp.TspSource;

public class PadesSignatureService extends DssSignatureService<PadesSignatureParameters, PAdESSignatureParameters> {

    public PadesSignatureService(CertificateVerifier verifier, TspSource tspSource) {
        super(verifier, tspSource, "PAdES", MimeType.PDF, PAdESService::new);
    }

    @Override
    PAdESSignatureParameters newParameters(AbstractSignatureParameters parameters) {
        PAdESSignatureParameters result = new PAdESSignatureParameters();
        if (parameters instanceof PadesSignatureParameters) {
            PadesSignatureParameters pades = (PadesSignatureParameters) parameters;
            result.setReason(pades.getReason());
            result.setSignerName(pades.getSignerName());
            SignatureImageParameters stamp = pades.getVisibleSignatureTemplate();
            if (stamp != null) {
                stamp.getFieldParameters().setPage(pades.getVisibleSignaturePage() + 1);
                result.setImageParameters(stamp);
            }
        }
        return result;
    }
}
