/* Stand-in for the AdES library's XAdES service, handing on to DSS's XAdESService. */
package kz.gov.quaberex.ades.service;

import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.document.MimeType;
import kz.gov.quaberex.ades.parameters.AbstractSignatureParameters;
import kz.gov.quaberex.ades.parameters.SignaturePackaging;
import kz.gov.quaberex.ades.parameters.XadesSignatureParameters;
import kz.gov.quaberex.ades.tsp.TspSource;

public class XadesSignatureService extends DssSignatureService<XadesSignatureParameters, XAdESSignatureParameters> {

    public XadesSignatureService(CertificateVerifier verifier, TspSource tspSource) {
        super(verifier, tspSource, "XAdES", MimeType.XML, XAdESService::new);
    }

    @Override
    XAdESSignatureParameters newParameters(AbstractSignatureParameters parameters) {
        XAdESSignatureParameters result = new XAdESSignatureParameters();
        result.setSignaturePackaging(packaging(parameters.getPackaging(), SignaturePackaging.ENVELOPED));
        return result;
    }
}
