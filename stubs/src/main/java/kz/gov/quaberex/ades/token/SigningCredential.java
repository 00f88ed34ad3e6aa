/* Stand-in for the AdES library's signing credential: a private key with its chain, signing with the KALKAN provider. */
package kz.gov.quaberex.ades.token;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;

import kz.gov.quaberex.ades.AdesContext;
import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;

public final class SigningCredential {

    private final PrivateKey key;
    private final List<X509Certificate> chain;

    SigningCredential(PrivateKey key, List<X509Certificate> chain) {
        this.key = key;
        this.chain = List.copyOf(chain);
    }

    public X509Certificate getEndEntityCertificate() {
        return chain.get(0);
    }

    public List<X509Certificate> getCertificateChain() {
        return chain;
    }

    /** The JCA name of the signature algorithm of the key, with SHA-256; the key's algorithm when DSS knows no such. */
    public String resolveSignatureAlgorithm() {
        try {
            return signatureAlgorithm(DigestAlgorithm.SHA256).getJCEId();
        } catch (RuntimeException e) {
            return key.getAlgorithm();
        }
    }

    /** The signature value of {@code data}, computed by the KALKAN provider. */
    public SignatureValue sign(ToBeSigned data, DigestAlgorithm digest) throws AdesException {
        try {
            SignatureAlgorithm algorithm = signatureAlgorithm(digest);
            Signature signature = Signature.getInstance(algorithm.getJCEId(), AdesContext.initialize().getProviderName());
            signature.initSign(key);
            signature.update(data.getBytes());
            return new SignatureValue(algorithm, signature.sign());
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new AdesException(AdesErrorCode.SIGNING_FAILED, e.getMessage(), e);
        }
    }

    private SignatureAlgorithm signatureAlgorithm(DigestAlgorithm digest) {
        return SignatureAlgorithm.getAlgorithm(EncryptionAlgorithm.forKey(key), digest);
    }
}
