/* Stand-in for the AdES library's key store token: gives the signing key of an alias with its chain. */
package kz.gov.quaberex.ades.token;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;

public final class KeyStoreToken {

    private final KeyStore keyStore;

    private KeyStoreToken(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public static KeyStoreToken wrap(KeyStore keyStore) {
        return new KeyStoreToken(keyStore);
    }

    /** The private key of {@code alias} with its certificate chain, leaf first. */
    public SigningCredential getCredential(String alias, char[] password) throws AdesException {
        try {
            Key key = keyStore.getKey(alias, password);
            Certificate[] certificates = keyStore.getCertificateChain(alias);
            if (!(key instanceof PrivateKey) || certificates == null || certificates.length == 0) {
                throw new AdesException(AdesErrorCode.KEY_ACCESS_FAILED, "No private key with a certificate: " + alias);
            }
            List<X509Certificate> chain = new ArrayList<>();
            for (Certificate certificate : certificates) {
                chain.add((X509Certificate) certificate);
            }
            return new SigningCredential((PrivateKey) key, chain);
        } catch (GeneralSecurityException e) {
            throw new AdesException(AdesErrorCode.KEY_ACCESS_FAILED, e.getMessage(), e);
        }
    }
}
