/*
 * Stand-in for the Kalkan keystore utilities: opens PKCS12/JKS files and the card reader stand-in's cards,
 * lists, re-passwords and deletes entries through the JCA, and gives the CA certificates
 * found in the folder named by the system property kalkan.cacerts.
 */
package kz.gov.quaberex.provider.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.pcsc.PCSCUtils;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KeyStoreEntry;

public final class KeyStoreUtil {
    public static final String CACERTS_PROPERTY = "kalkan.cacerts";
    private static final String PKCS12_AES = "PKCS12-AES256-AES128";

    private KeyStoreUtil() {
    }

    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider)
            throws ProviderUtilException, IOException, GeneralSecurityException {
        KeyStore ks = newKeyStore(storage, provider);
        try (InputStream in = new FileInputStream(file(storage, container))) {
            ks.load(in, password);
        } catch (IOException e) {
            String msg = String.valueOf(e.getMessage());
            if (e.getCause() instanceof UnrecoverableKeyException || msg.contains("password")) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, msg, -1, e);
            }
            throw e;
        }
        return ks;
    }

    /** Each alias, in alias order, with its entry. */
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(KeyStore ks, char[] password)
            throws GeneralSecurityException {
        List<String> aliases = Collections.list(ks.aliases());
        Collections.sort(aliases);
        Map<String, KeyStoreEntry> entries = new LinkedHashMap<>();
        for (String alias : aliases) {
            Certificate cert = ks.getCertificate(alias);
            entries.put(alias, new KeyStoreEntry(cert instanceof X509Certificate ? (X509Certificate) cert : null));
        }
        return entries;
    }

    /** Re-protects the store and its keys with the new password and writes it back. */
    public static void changePassword(Storage storage, String container, char[] oldPassword, char[] newPassword,
                                      Provider provider) throws ProviderUtilException, IOException, GeneralSecurityException {
        KeyStore ks = getKeyStore(storage, container, oldPassword, provider);
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias)) {
                ks.setKeyEntry(alias, ks.getKey(alias, oldPassword), newPassword, ks.getCertificateChain(alias));
            }
        }
        write(ks, file(storage, container), newPassword);
    }

    /** Removes the alias and writes the store back. */
    public static void deleteEntry(Storage storage, String container, char[] password, String alias,
                                   Provider provider) throws ProviderUtilException, IOException, GeneralSecurityException {
        KeyStore ks = getKeyStore(storage, container, password, provider);
        ks.deleteEntry(alias);
        write(ks, file(storage, container), password);
    }

    /** Every certificate in the files of the kalkan.cacerts folder; none without the property. */
    public static List<X509Certificate> getDefaultCACerts() {
        List<X509Certificate> certs = new ArrayList<>();
        String dir = System.getProperty(CACERTS_PROPERTY);
        File[] files = dir == null ? null : new File(dir).listFiles(File::isFile);
        if (files == null) return certs;
        Arrays.sort(files);
        for (File f : files) {
            try (InputStream in = Files.newInputStream(f.toPath())) {
                for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    if (c instanceof X509Certificate) certs.add((X509Certificate) c);
                }
            } catch (Exception notACertificate) {
                // other files in the folder are skipped
            }
        }
        return certs;
    }

    private static KeyStore newKeyStore(Storage storage, Provider provider) throws KeyStoreException {
        if (storage == Storage.JKS) return KeyStore.getInstance(Storage.JKS.getName());
        // PKCS12 files and cards: the provider's PKCS12, written back with PBES2/AES
        return provider != null && provider.getService("KeyStore", PKCS12_AES) != null
                ? KeyStore.getInstance(PKCS12_AES, provider) : KeyStore.getInstance(Storage.PKCS12.getName());
    }

    private static File file(Storage storage, String container) {
        return storage.isToken() ? PCSCUtils.cardFile(storage, container) : new File(container);
    }

    private static void write(KeyStore ks, File file, char[] password) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password);
        Files.write(file.toPath(), out.toByteArray());
    }
}
