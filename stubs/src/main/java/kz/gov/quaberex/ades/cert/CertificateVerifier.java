/*
 * Stand-in for the AdES library's certificate verifier: trust anchors, adjunct certificates and
 * online revocation sources; builds paths with the JDK's PKIX builder and hands the same set-up
 * to DSS for signing and validation.
 */
package kz.gov.quaberex.ades.cert;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.CommonCertificateSource;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.spi.x509.aia.DefaultAIASource;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertificateVerifier {

    private final List<X509Certificate> trusted;
    private final List<X509Certificate> adjunct;
    private final boolean revocationEnabled;
    private final OnlineOcspSource ocspSource;
    private final OnlineCrlSource crlSource;

    private CertificateVerifier(Builder b) {
        trusted = b.trusted == null ? List.of() : List.copyOf(b.trusted.getCertificates());
        adjunct = List.copyOf(b.adjunct);
        revocationEnabled = b.revocationEnabled;
        ocspSource = b.ocspSource;
        crlSource = b.crlSource;
    }

    public static Builder builder(String providerName) {
        return new Builder();
    }

    /** A path from {@code cert} to a trusted certificate, valid at {@code date}, leaf first, the anchor last. */
    public List<X509Certificate> buildChain(X509Certificate cert, List<X509Certificate> extra, Date date)
            throws AdesException {
        try {
            if (trusted.contains(cert)) {
                cert.checkValidity(date);
                return List.of(cert);
            }
            if (trusted.isEmpty()) {
                throw new AdesException(AdesErrorCode.CHAIN_BUILD_FAILED, "No trusted certificates");
            }
            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate c : trusted) {
                anchors.add(new TrustAnchor(c, null));
            }
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
            params.setRevocationEnabled(false);
            params.setDate(date);
            List<X509Certificate> pool = new ArrayList<>(adjunct);
            if (extra != null) {
                pool.addAll(extra);
            }
            pool.add(cert);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(pool)));
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
            List<X509Certificate> chain = new ArrayList<>();
            for (Certificate c : result.getCertPath().getCertificates()) {
                chain.add((X509Certificate) c);
            }
            X509Certificate anchor = result.getTrustAnchor().getTrustedCert();
            anchor.checkValidity(date);
            chain.add(anchor);
            return chain;
        } catch (GeneralSecurityException e) {
            throw new AdesException(AdesErrorCode.CHAIN_BUILD_FAILED, e.getMessage(), e);
        }
    }

    /** The same set-up for DSS; online sources (and AIA) only when revocation is enabled and they are set. */
    public eu.europa.esig.dss.spi.validation.CertificateVerifier toDssVerifier() {
        CommonCertificateVerifier verifier = new CommonCertificateVerifier(true);
        CommonTrustedCertificateSource trustedSource = new CommonTrustedCertificateSource();
        trusted.forEach(c -> trustedSource.addCertificate(new CertificateToken(c)));
        CommonCertificateSource adjunctSource = new CommonCertificateSource();
        adjunct.forEach(c -> adjunctSource.addCertificate(new CertificateToken(c)));
        verifier.setTrustedCertSources(trustedSource);
        verifier.setAdjunctCertSources(adjunctSource);
        if (revocationEnabled && ocspSource != null) {
            verifier.setOcspSource(ocspSource.toDss());
        }
        if (revocationEnabled && crlSource != null) {
            verifier.setCrlSource(crlSource.toDss());
        }
        if (verifier.getOcspSource() != null || verifier.getCrlSource() != null) {
            verifier.setAIASource(new DefaultAIASource());
        }
        return verifier;
    }

    public static class Builder {

        private StaticTrustedCertificateSource trusted;
        private List<X509Certificate> adjunct = List.of();
        private boolean revocationEnabled;
        private OnlineOcspSource ocspSource;
        private OnlineCrlSource crlSource;

        public Builder trustedCertificateSource(StaticTrustedCertificateSource source) {
            trusted = source;
            return this;
        }

        public Builder adjunctCertificates(List<X509Certificate> certificates) {
            adjunct = certificates;
            return this;
        }

        public Builder revocationEnabled(boolean enabled) {
            revocationEnabled = enabled;
            return this;
        }

        public Builder ocspSource(OnlineOcspSource source) {
            ocspSource = source;
            return this;
        }

        public Builder crlSource(OnlineCrlSource source) {
            crlSource = source;
            return this;
        }

        public CertificateVerifier build() {
            return new CertificateVerifier(this);
        }
    }
}
