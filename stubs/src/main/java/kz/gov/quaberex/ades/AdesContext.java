/* Stand-in for the AdES library's entry point: registers the KALKAN provider and hands out DSS-backed services. */
package kz.gov.quaberex.ades;

import java.security.Provider;

import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.service.CadesSignatureService;
import kz.gov.quaberex.ades.service.PadesSignatureService;
import kz.gov.quaberex.ades.service.XadesSignatureService;
import kz.gov.quaberex.ades.tsp.TspSource;
import kz.gov.quaberex.provider.utils.ProviderUtil;

public final class AdesContext {

    private final Provider provider;

    private AdesContext(Provider provider) {
        this.provider = provider;
    }

    /** A context with the KALKAN provider registered. */
    public static AdesContext initialize() {
        return new AdesContext(ProviderUtil.loadKalkanProvider());
    }

    public String getProviderName() {
        return provider.getName();
    }

    public CadesSignatureService cadesService(CertificateVerifier verifier, TspSource tspSource) {
        return new CadesSignatureService(verifier, tspSource);
    }

    public XadesSignatureService xadesService(CertificateVerifier verifier, TspSource tspSource) {
        return new XadesSignatureService(verifier, tspSource);
    }

    public PadesSignatureService padesService(CertificateVerifier verifier, TspSource tspSource) {
        return new PadesSignatureService(verifier, tspSource);
    }

    public CadesSignatureService cadesService(CertificateVerifier verifier) {
        return cadesService(verifier, null);
    }

    public XadesSignatureService xadesService(CertificateVerifier verifier) {
        return xadesService(verifier, null);
    }

    public PadesSignatureService padesService(CertificateVerifier verifier) {
        return padesService(verifier, null);
    }
}
