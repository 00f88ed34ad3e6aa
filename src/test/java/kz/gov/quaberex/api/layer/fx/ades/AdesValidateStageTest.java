/*
 * Signs sample files once in setUp through the AdES services, with credentials from NcaTestServer.
 * Tests then open validation windows on these files and read the results from the window's tables,
 * row objects and labels. open builds and shows a window, sets the online check box, adds the
 * files and waits for the progress indicator to hide. select picks a file row and copies the
 * signature or timestamp rows shown for it. The offline test closes the server, and its Order
 * value places it after every other test.
 */
package kz.gov.quaberex.api.layer.fx.ades;

import static kz.gov.quaberex.api.layer.fx.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x509.CRLReason;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import kz.gov.quaberex.ades.AdesContext;
import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.cert.RevocationStatus;
import kz.gov.quaberex.ades.document.ByteArrayDocument;
import kz.gov.quaberex.ades.parameters.AbstractSignatureParameters;
import kz.gov.quaberex.ades.parameters.CadesSignatureParameters;
import kz.gov.quaberex.ades.parameters.PadesSignatureParameters;
import kz.gov.quaberex.ades.parameters.SignatureLevel;
import kz.gov.quaberex.ades.parameters.SignaturePackaging;
import kz.gov.quaberex.ades.parameters.XadesSignatureParameters;
import kz.gov.quaberex.ades.service.DocumentSignatureService;
import kz.gov.quaberex.ades.token.KeyStoreToken;
import kz.gov.quaberex.ades.token.SigningCredential;
import kz.gov.quaberex.ades.tsp.KalkanTspSource;
import kz.gov.quaberex.ades.tsp.TspPolicy;
import kz.gov.quaberex.ades.validation.Check;
import kz.gov.quaberex.ades.validation.CheckResult;
import kz.gov.quaberex.ades.validation.SubIndication;
import kz.gov.quaberex.ades.validation.ValidationStatus;
import kz.gov.quaberex.api.layer.fx.FxTestSupport;
import kz.gov.quaberex.api.layer.fx.ades.AdesValidateStage.DocumentRow;
import kz.gov.quaberex.api.layer.fx.ades.AdesValidateStage.SignatureRow;
import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.nca.server.NcaTestServer;

/** The validation window's jobs, on files signed through the AdES services with the NCA stand-in server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdesValidateStageTest {

    @TempDir
    static Path dir;
    static NcaTestServer nca;
    static Settings settings;
    /**
     * Indexed by SignatureLevel ordinal (B, T, LT, LTA in that order, as the tests' level checks
     * show).
     */
    static File[] cades = new File[4];
    static File xades;
    static File pades;
    /**
     * Signed by Bob, whose certificate is revoked after signing.
     */
    static File bobs;

    @BeforeAll
    static void setUp() throws Exception {
        // Points user.home at the temporary folder, so files kept under the home directory land
        // there.
        System.setProperty("user.home", dir.toString());
        nca = NcaTestServer.start().useAsDefaults();
        FxTestSupport.startFx();
        settings = new Settings();
        SigningCredential alice = credential(nca.issue("Alice", "pw", true));
        SigningCredential bob = credential(nca.issue("Bob", "pw", true));
        byte[] text = "Hello".getBytes();
        // Each CAdES file is named after its level, for example LT.p7m at index 2.
        for (SignatureLevel level : SignatureLevel.values()) {
            cades[level.ordinal()] = sign(AdesFormat.CADES, level, alice, text, level + ".p7m");
        }
        xades = sign(AdesFormat.XADES, SignatureLevel.B, alice, "<doc>Hello</doc>".getBytes(), "doc.xml");
        // A one-page blank PDF is built in memory and signed at LTA.
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            pdf.addPage(new PDPage());
            pdf.save(out);
            pades = sign(AdesFormat.PADES, SignatureLevel.LTA, alice, out.toByteArray(), "doc.pdf");
        }
        bobs = sign(AdesFormat.CADES, SignatureLevel.B, bob, text, "bob.p7m");
        // Revocation comes after signing, so Bob signs with a good certificate and only validation
        // sees it revoked.
        nca.revoke(bob.getEndEntityCertificate(), CRLReason.keyCompromise);
    }

    @AfterAll
    static void tearDown() {
        nca.close();
        // Clears these system properties so test classes run later in the same JVM do not inherit
        // them.
        System.clearProperty("kalkan.cacerts");
        System.clearProperty("kalkan.tsp.url");
    }

    static SigningCredential credential(Path p12) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            keyStore.load(in, "pw".toCharArray());
        }
        // The keystore's first alias and the password pw give the signing credential.
        return KeyStoreToken.wrap(keyStore).getCredential(keyStore.aliases().nextElement(), "pw".toCharArray());
    }

    /** Signs as the signing window does: the format's service, the NCA TSA above level B. */
    static File sign(AdesFormat format, SignatureLevel level, SigningCredential credential, byte[] content,
            String name) throws Exception {
        AdesContext context = AdesContext.initialize();
        CertificateVerifier verifier = AdesUtil.buildVerifier(context.getProviderName(), true);
        // Level B needs no timestamp, so it gets no TSP source; higher levels get one whose policy
        // follows the credential's signature algorithm.
        KalkanTspSource tsp = level == SignatureLevel.B ? null
                : new KalkanTspSource(TspPolicy.forSignatureAlgorithm(credential.resolveSignatureAlgorithm()));
        DocumentSignatureService<?> service = format == AdesFormat.XADES ? context.xadesService(verifier, tsp)
                : format == AdesFormat.PADES ? context.padesService(verifier, tsp) : context.cadesService(verifier, tsp);
        AbstractSignatureParameters parameters = format == AdesFormat.XADES ? new XadesSignatureParameters()
                : format == AdesFormat.PADES ? new PadesSignatureParameters() : new CadesSignatureParameters();
        parameters.setCredential(credential);
        parameters.setLevel(level);
        // A name ending in .p7s selects DETACHED; otherwise the format's first packaging is used.
        parameters.setPackaging(name.endsWith(".p7s") ? SignaturePackaging.DETACHED : format.getPackagings()[0]);
        File file = dir.resolve(name).toFile();
        // The signed bytes replace any file of that name in dir.
        Files.write(file.toPath(), service.sign(new ByteArrayDocument(content, name, format.getMimeType()),
                parameters).getBytes());
        return file;
    }

    /** Opens the window, adds the files as "Add files" does, waits for the validation. */
    static AdesValidateStage open(boolean online, File... files) throws Exception {
        AdesValidateStage stage = onFx(() -> {
            AdesValidateStage window = new AdesValidateStage(null, settings, null);
            window.show();
            ((CheckBox) window.getStage().getScene().lookup(".check-box")).setSelected(online);
            window.addFiles(List.of(files));
            return window;
        });
        await(stage);
        return stage;
    }

    static void await(AdesValidateStage stage) throws Exception {
        // The indicator is looked up once. The loop polls its visibility for up to 600 × 100 ms
        // (about 60 s) and returns without failing if it is still visible.
        Node busy = stage.getStage().getScene().lookup(".progress-indicator");
        for (int i = 0; i < 600 && onFx(busy::isVisible); i++) {
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> TableView<T> table(AdesValidateStage stage, String key) throws Exception {
        // Tables are told apart by their accessible text, compared with the localised key; get()
        // throws NoSuchElementException when no table matches.
        return onFx(() -> (TableView<T>) stage.getStage().getScene().getRoot().lookupAll(".table-view").stream()
                .filter(t -> loc(key).equals(t.getAccessibleText())).findFirst().get());
    }

    static List<DocumentRow> documents(AdesValidateStage stage) throws Exception {
        return table(stage, "ades.a11y.file_list").getItems().stream().map(DocumentRow.class::cast).toList();
    }

    /** Selects a file row; gives the signature (or document timestamp) rows shown. */
    static List<SignatureRow> select(AdesValidateStage stage, int row, boolean timestamps) throws Exception {
        TableView<DocumentRow> files = table(stage, "ades.a11y.file_list");
        TableView<SignatureRow> shown = table(stage, timestamps ? "ades.section.timestamps" : "ades.section.signatures");
        // Selection and copy happen in one FX task, so the returned rows are those shown right
        // after the selection.
        return onFx(() -> {
            files.getSelectionModel().select(row);
            return List.copyOf(shown.getItems());
        });
    }

    static String loc(String key) {
        return settings.localise(key);
    }

    static String texts(AdesValidateStage stage) throws Exception {
        // Joins the text of every Labeled node into one string, with null texts as "null", for
        // contains checks.
        return onFx(() -> stage.getStage().getScene().getRoot().lookupAll("*").stream().filter(n -> n instanceof Labeled)
                .map(n -> String.valueOf(((Labeled) n).getText())).toList().toString());
    }

    @Test
    void addedFilesOfEachFormatShowTheirResultAndDetails() throws Exception {
        // Carol's detached signature is saved as data.bin.p7s, and its content is then written
        // beside it as data.bin, the signature's name minus .p7s.
        File p7s = sign(AdesFormat.CADES, SignatureLevel.T, credential(nca.issue("Carol", "pw", true)),
                "data".getBytes(), "data.bin.p7s");
        Files.write(dir.resolve("data.bin"), "data".getBytes());
        AdesValidateStage stage = open(true, cades[2], xades, pades, p7s);
        List<DocumentRow> rows = documents(stage);
        // Expected results per row: cades[2] verifies at LT, the XAdES file at B, the PAdES file
        // at LTA and the detached file at T.
        String[] levels = {"LT", "B", "LTA", "T"};
        AdesFormat[] formats = {AdesFormat.CADES, AdesFormat.XADES, AdesFormat.PADES, AdesFormat.CADES};
        for (int i = 0; i < 4; i++) {
            assertEquals(formats[i], rows.get(i).format.get());
            assertEquals(ValidationStatus.VALID, rows.get(i).statusValue, rows.get(i).status.get());
            assertEquals(levels[i], rows.get(i).verifiedLevel.get());
        }
        // Row 2 is the PAdES file.
        SignatureRow signature = select(stage, 2, false).get(0);
        assertEquals("Alice", signature.signer.get());
        assertEquals(loc("ades.validation.valid"), signature.status.get());
        assertEquals("LTA", signature.declaredLevel.get());
        String shown = texts(stage);
        // The summary label must report one signature, of which one is valid, in the localised
        // wording.
        assertTrue(shown.contains(loc("ades.summary.signatures") + ": 1 (" + loc("ades.summary.valid_count") + ": 1)"));
        for (String pane : new String[] {"main", "levels", "checks", "certificate", "timestamps", "revocation",
                "chain", "technical"}) {
            assertTrue(shown.contains(loc("ades.pane." + pane)), pane);
        }
        assertTrue(signature.technical.contains("CRYPTOGRAPHIC=PASSED") && signature.technical.contains("CN=Alice"));
        // The report carries one result per Check constant.
        assertEquals(Check.values().length, signature.report.getChecks().size());
    }

    @Test
    void eachLevelIsDeclaredAndVerifiedAndPadesListsItsDocumentTimestamp() throws Exception {
        // Rows 0 to 3 are the CAdES files in ordinal order, so the row index equals the level
        // ordinal; row 4 is the PAdES file.
        AdesValidateStage stage = open(true, cades[0], cades[1], cades[2], cades[3], pades);
        for (SignatureLevel level : SignatureLevel.values()) {
            SignatureRow row = select(stage, level.ordinal(), false).get(0);
            assertEquals(level.name(), row.declaredLevel.get());
            assertEquals(level.name(), row.verifiedLevel.get());
        }
        // Passing true makes select read the timestamp table, where the PAdES document timestamp
        // must appear with a time and a TSA name.
        SignatureRow timestamp = select(stage, 4, true).get(0);
        assertEquals(loc("ades.kind.doc_timestamp"), timestamp.kind.get());
        assertTrue(timestamp.report.isDocumentTimestamp() && timestamp.time.get() != null && !timestamp.tsa.get().isEmpty());
        assertEquals(ValidationStatus.VALID, timestamp.statusValue);
    }

    @Test
    void detachedContentIsAttachedBesideOrByTheContextMenuButNotToPdf() throws Exception {
        // The content is saved as content.bin rather than under the signature's name. The row
        // therefore starts with no detached file, and validation reports SIGNED_DATA_NOT_FOUND.
        File p7s = sign(AdesFormat.CADES, SignatureLevel.B, credential(nca.issue("Dan", "pw", true)),
                "content".getBytes(), "signature.p7s");
        File content = Files.write(dir.resolve("content.bin"), "content".getBytes()).toFile();
        AdesValidateStage stage = open(true, p7s, pades);
        DocumentRow row = documents(stage).get(0);
        assertNull(row.detachedFile);
        assertEquals(SubIndication.SIGNED_DATA_NOT_FOUND, row.results.get(0).report.getSubIndication());

        TableView<DocumentRow> files = table(stage, "ades.a11y.file_list");
        onFx(() -> {
            files.getSelectionModel().select(0);
            row.setDetached(content); // the file the menu's chooser gives
            // The first context menu item reruns validation of the selected row, now with the
            // content attached.
            files.getContextMenu().getItems().get(0).fire();
            return null;
        });
        await(stage);
        assertEquals(ValidationStatus.VALID, row.statusValue);

        // Posted without waiting: the second menu item on the PDF row opens a dialog, and the test
        // thread must stay free to find and close it.
        Platform.runLater(() -> {
            files.getSelectionModel().select(1);
            files.getContextMenu().getItems().get(1).fire();
        });
        DialogPane alert = null;
        // Polls for up to 100 × 50 ms for a window whose scene root is a DialogPane.
        for (int i = 0; i < 100 && alert == null; i++) {
            Thread.sleep(50);
            alert = onFx(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
        }
        DialogPane shown = alert;
        assertEquals(loc("ades.validate.err.pades_detached"), onFx(() -> ((TextArea) shown.getContent()).getText()));
        onFx(() -> {
            ((Button) shown.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    @Test
    void changedFilesAreInvalidAndRevokedSignersNotValid() throws Exception {
        Path changed = dir.resolve("changed.xml");
        // Changing Hello to Hallo in the signed XML must give INVALID with HASH_FAILURE. It must
        // also give a failed CRYPTOGRAPHIC check with a message, and that check's name after " / "
        // in the status text.
        Files.writeString(changed, Files.readString(xades.toPath()).replace("Hello", "Hallo"));
        AdesValidateStage stage = open(true, changed.toFile(), bobs);
        SignatureRow invalid = select(stage, 0, false).get(0);
        assertEquals(ValidationStatus.INVALID, invalid.statusValue);
        assertEquals(SubIndication.HASH_FAILURE, invalid.report.getSubIndication());
        assertTrue(invalid.status.get().endsWith(" / " + loc("ades.check.cryptographic")), invalid.status.get());
        assertTrue(invalid.report.getChecks().stream().anyMatch(c -> c.getCheck() == Check.CRYPTOGRAPHIC
                && c.getOutcome() == CheckResult.Outcome.FAILED && c.getMessage() != null));

        SignatureRow revoked = select(stage, 1, false).get(0);
        // A revoked signer only has to keep the status away from VALID; the report must hold a
        // REVOKED entry for Bob's own certificate.
        assertNotEquals(ValidationStatus.VALID, revoked.statusValue);
        assertTrue(revoked.report.getRevocationInfos().stream().anyMatch(r -> r.getStatus() == RevocationStatus.REVOKED
                && r.getSubject().equals(revoked.report.getSignerCertificate())));
    }

    @Test
    void unknownFilesFailAndRevalidateRerunsTheSelectedRow() throws Exception {
        File notes = Files.writeString(dir.resolve("notes.txt"), "plain").toFile();
        File copy = Files.write(dir.resolve("copy.xml"), Files.readAllBytes(xades.toPath())).toFile();
        AdesValidateStage stage = open(true, notes, copy);
        DocumentRow unknown = documents(stage).get(0);
        assertEquals(loc("ades.status.failed"), unknown.status.get());
        // notes.txt has no recognised signature format, so it fails with the unknown-format
        // message.
        assertEquals(loc("ades.validate.err.unknown_format"), unknown.errorMessage);

        DocumentRow row = documents(stage).get(1);
        assertEquals(ValidationStatus.VALID, row.statusValue);
        // The copy is altered on disk after its first VALID result, and then only row 1 is rerun.
        // The INVALID result and the unchanged failed status of row 0 show that the rerun reread
        // the file and touched only the selected row.
        Files.writeString(copy.toPath(), Files.readString(copy.toPath()).replace("Hello", "Hallo"));
        TableView<DocumentRow> files = table(stage, "ades.a11y.file_list");
        onFx(() -> {
            files.getSelectionModel().select(1);
            files.getContextMenu().getItems().get(0).fire();
            return null;
        });
        await(stage);
        assertEquals(ValidationStatus.INVALID, row.statusValue);
        assertEquals(loc("ades.status.failed"), unknown.status.get());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void offlineValidationFetchesNothingAndLeavesFreshLevelsUnconfirmed() throws Exception {
        // Closing the server here is why this test is ordered last.
        nca.close();
        // In offline mode no row may carry an error. cades[1], declared T, stays INDETERMINATE and
        // verifies only at B, while cades[3] still verifies at LTA.
        AdesValidateStage stage = open(false, cades[1], cades[3]);
        for (DocumentRow row : documents(stage)) {
            assertNull(row.errorMessage);
        }
        SignatureRow t = select(stage, 0, false).get(0);
        assertEquals(ValidationStatus.INDETERMINATE, t.statusValue);
        assertEquals("T", t.declaredLevel.get());
        assertEquals("B", t.verifiedLevel.get());
        SignatureRow lta = select(stage, 1, false).get(0);
        assertEquals("LTA", lta.verifiedLevel.get());
    }
}
