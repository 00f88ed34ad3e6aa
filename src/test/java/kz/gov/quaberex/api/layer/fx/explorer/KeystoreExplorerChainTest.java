/*
 * Exercises the explorer's build-chain, OCSP and CRL actions against an NcaTestServer that issues
 * PKCS#12 files and records revocations on request. Every explorer check goes through act. It sets
 * or clears the kalkan.cacerts property and loads the keystore with the Kalkan provider. It then
 * adds the entries to a new KeystoreExplorerStage, fires the named context-menu action and polls
 * for the dialog that reports the result. The home folder, the server and the settings are created
 * once and shared by all tests, and each test issues its own certificates, so revocations made in
 * one test touch no other.
 */
package kz.gov.quaberex.api.layer.fx.explorer;

import static kz.gov.quaberex.api.layer.fx.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.bouncycastle.asn1.x509.CRLReason;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.gov.quaberex.ades.cert.OnlineOcspSource;
import kz.gov.quaberex.ades.cert.RevocationStatus;
import kz.gov.quaberex.api.layer.fx.FxTestSupport;
import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.nca.server.NcaTestServer;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.provider.utils.ProviderUtil;
import kz.gov.quaberex.reference.KeyStoreEntry;

/** Build chain, Validate OCSP and Validate CRL of the explorer against the NCA stand-in server. */
class KeystoreExplorerChainTest {

    /**
     * Password given to the server for every issued keystore and used again to read each one back.
     */
    private static final String PASSWORD = "Qwerty12";

    /**
     * Temporary home folder; setUp makes it user.home before anything else starts.
     */
    @TempDir
    static Path home;
    static NcaTestServer nca;
    static Settings settings;

    @BeforeAll
    static void setUp() throws Exception {
        // Set first, so the server, the FX toolkit and Settings started afterwards all see the
        // temporary home.
        System.setProperty("user.home", home.toString());
        nca = NcaTestServer.start();
        FxTestSupport.startFx();
        settings = new Settings();
    }

    @AfterAll
    static void tearDown() {
        nca.close();
        // Clears the property act may leave set, so later test classes in the same JVM do not see
        // this server's folder.
        System.clearProperty("kalkan.cacerts");
    }

    @Test
    void buildChain() throws Exception {
        // With the third argument true the certificate chains to the server's CA; the -bare ones
        // issued with false give, in these tests, no chain, no OCSP responder and no CRL URL.
        Path good = nca.issue("chain", PASSWORD, true);
        String known = act(good, "build_chain", true);
        // [2/2] and the CA subject DN show a two-certificate path ending at the server's CA; with
        // the CA folder set nothing was fetched, so no fetch note appears.
        assertTrue(known.contains("[2/2]") && known.contains(nca.server.getCaCertificate().getSubjectDN().toString()), known);
        assertFalse(known.contains(loc("ks.explorer.ca_fetched")), known);

        // Without kalkan.cacerts the issuer is not found locally and is fetched, and the text says
        // so.
        assertTrue(act(good, "build_chain", false).contains(loc("ks.explorer.ca_fetched")));

        String none = act(nca.issue("chain-bare", PASSWORD, false), "build_chain", false);
        // The text starts with the empty-chain message and also carries the cert-path failure text
        // and the CHAIN_BUILD_FAILED code.
        assertTrue(none.startsWith(loc("ks.explorer.err.chain_empty")) && none.contains(loc("ks.explorer.err.certpath_failed"))
                && none.contains("CHAIN_BUILD_FAILED"), none);
    }

    @Test
    void validateOcsp() throws Exception {
        Path p12 = nca.issue("ocsp", PASSWORD, true);
        // A good certificate yields exactly the not-revoked message; without the CA folder the
        // same check also notes the fetched CA.
        assertEquals(loc("ks.explorer.msg.not_revoked"), act(p12, "validate_ocsp", true));
        assertTrue(act(p12, "validate_ocsp", false).contains(loc("ks.explorer.ca_fetched")));

        // After a keyCompromise revocation the same action shows the revoked label.
        nca.revoke(cert(p12), CRLReason.keyCompromise);
        assertEquals(loc("ui.label.cert.revoked"), act(p12, "validate_ocsp", true));

        String bare = act(nca.issue("ocsp-bare", PASSWORD, false), "validate_ocsp", true);
        // With no OCSP responder in the certificate, the message comes first, followed by the
        // OCSP_FAILED code.
        assertTrue(bare.startsWith(loc("ks.explorer.err.no_ocsp_responder")) && bare.contains("OCSP_FAILED"), bare);
    }

    @Test
    void validateCrl() throws Exception {
        Path p12 = nca.issue("crl", PASSWORD, true);
        assertEquals(loc("ks.explorer.msg.not_revoked"), act(p12, "validate_crl", true));

        nca.revoke(cert(p12), CRLReason.keyCompromise);
        assertEquals(loc("ui.label.cert.revoked"), act(p12, "validate_crl", true));

        // For CRL a bare certificate yields exactly the no-CRL-URL message, with no code appended.
        assertEquals(loc("ks.explorer.err.no_crl_url"), act(nca.issue("crl-bare", PASSWORD, false), "validate_crl", true));
    }

    @Test
    void revokedGoodUnknownAndRemoveFromCrl() throws Exception {
        Path p12 = nca.issue("revocation", PASSWORD, true);
        X509Certificate cert = cert(p12);
        X509Certificate ca = nca.server.getCaCertificate();
        // Queries OCSP directly, outside the explorer, so the RevocationStatus itself can be
        // compared after each change on the server.
        OnlineOcspSource ocsp = new OnlineOcspSource("KALKAN");
        assertEquals(RevocationStatus.GOOD, ocsp.getOcspToken(cert, ca).getStatus(cert));

        // taken off the list again: neither OCSP nor the explorer's CRL check counts it as revoked
        nca.revoke(cert, CRLReason.removeFromCRL);
        assertEquals(RevocationStatus.GOOD, ocsp.getOcspToken(cert, ca).getStatus(cert));
        assertEquals(loc("ks.explorer.msg.not_revoked"), act(p12, "validate_crl", true));

        // certificateHold, unlike removeFromCRL, is reported as REVOKED.
        nca.revoke(cert, CRLReason.certificateHold);
        assertEquals(RevocationStatus.REVOKED, ocsp.getOcspToken(cert, ca).getStatus(cert));

        // a serial the CA has no record of
        Files.delete(nca.dir.resolve("issued").resolve(cert.getSerialNumber().toString(16) + ".cer"));
        assertEquals(RevocationStatus.UNKNOWN, ocsp.getOcspToken(cert, ca).getStatus(cert));
        assertEquals(loc("ades.pane.revocation") + ": " + loc("ades.revocation.unknown"), act(p12, "validate_ocsp", true));
    }

    @Test
    void aiaFetchOnlyForUnknownIssuersItCanReach() throws Exception {
        // known issuer: nothing fetched, no note (buildChain); another CA whose AIA no longer answers: no path
        Path p12;
        // The file outlives the closed server, and the CA folder act sets points at the first
        // server, so neither source supplies this issuer and no fetch note is written.
        try (NcaTestServer gone = NcaTestServer.start()) {
            p12 = gone.issue("gone", PASSWORD, true);
        }
        String text = act(p12, "build_chain", true);
        assertTrue(text.startsWith(loc("ks.explorer.err.chain_empty")) && !text.contains(loc("ks.explorer.ca_fetched")), text);
    }

    private static String loc(String key) {
        return settings.localise(key);
    }

    /**
     * Reads the PKCS#12 with the JDK's own KeyStore and returns the certificate under its first
     * alias; the issued files are used as holding a single entry.
     */
    private static X509Certificate cert(Path p12) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(Files.newInputStream(p12), PASSWORD.toCharArray());
        return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
    }

    /**
     * Opens {@code p12} in a new explorer (with or without kalkan.cacerts at the server's folder),
     * fires the context-menu action on its entry and returns the text of the dialog it shows.
     */
    private static String act(Path p12, String action, boolean caFolder) throws Exception {
        // Every call sets or clears the property afresh, so what one act chose does not carry into
        // the next.
        if (caFolder) {
            System.setProperty("kalkan.cacerts", nca.dir.toString());
        } else {
            System.clearProperty("kalkan.cacerts");
        }
        char[] password = PASSWORD.toCharArray();
        // The keystore is read on the test thread; only building the stage, filling the table and
        // firing the menu run inside onFx.
        KeyStore ks = KeyStoreUtil.getKeyStore(Storage.PKCS12, p12.toString(), password, ProviderUtil.loadKalkanProvider());
        Map<String, KeyStoreEntry> loaded = KeyStoreUtil.getKeyStoreEntries(ks, password);
        KeystoreExplorerStage explorer = onFx(() -> {
            KeystoreExplorerStage e = new KeystoreExplorerStage(settings);
            e.show();
            @SuppressWarnings("unchecked")
            TableView<KeystoreExplorerStage.EntryRow> table = (TableView<KeystoreExplorerStage.EntryRow>) e.getStage().getScene().lookup(".table-view");
            // Entries go straight into the table's items, bypassing the explorer's open dialog,
            // and row 0 is selected so the action has a target.
            loaded.forEach((alias, entry) -> table.getItems().add(new KeystoreExplorerStage.EntryRow(alias, entry, settings.getLocale())));
            table.getSelectionModel().select(0);
            // Each menu item whose text equals the localised action label is fired; with no match
            // no dialog opens and the poll below ends in fail.
            for (MenuItem item : table.getContextMenu().getItems()) {
                if (loc("ks.explorer.action." + action).equals(item.getText())) {
                    item.fire();
                }
            }
            return e;
        });
        // Up to 300 polls, 100 ms apart, about 30 seconds, for any showing window whose scene
        // holds a dialog pane.
        for (int i = 0; i < 300; i++) {
            String text = onFx(() -> {
                for (Window w : Window.getWindows()) {
                    DialogPane pane = w.isShowing() ? (DialogPane) w.getScene().lookup(".dialog-pane") : null;
                    if (pane != null) {
                        // The content is read as a TextArea; then every button of the pane is
                        // fired and the explorer closed, so the next act starts without leftover
                        // windows.
                        String shown = ((TextArea) pane.getContent()).getText();
                        pane.getButtonTypes().forEach(b -> ((Button) pane.lookupButton(b)).fire());
                        explorer.getStage().close();
                        return shown;
                    }
                }
                return null;
            });
            if (text != null) {
                return text;
            }
            Thread.sleep(100);
        }
        fail("no dialog after " + action);
        return null;
    }
}
