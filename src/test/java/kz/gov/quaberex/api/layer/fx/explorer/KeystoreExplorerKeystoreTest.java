/*
 * Drives the keystore explorer as a user would: menu items, the open-keystore dialog's fields and
 * default button, the entry table and its context menu, and native file choosers typed into with
 * xdotool. Fixtures are built once with the JDK keytool in a temp folder that also serves as
 * user.home. There is a PKCS#12 with two EC keys and set key usages, a JKS holding a key and an
 * expired certificate, and PEM and DER copies of that certificate. A PKCS#12 under the pcsc.cards
 * folder serves as a KAZTOKEN card. Each test gets fresh Settings and a shown explorer and ends
 * with every window hidden. Tests that write to a store work on a copy or restore it afterwards.
 */
package kz.gov.quaberex.api.layer.fx.explorer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kz.gov.quaberex.api.layer.fx.FxTestSupport;
import kz.gov.quaberex.api.layer.model.AllowedStorage;
import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;

/** The explorer's keystore jobs, driven through KeystoreExplorerStage and OpenKeystoreDialog. */
class KeystoreExplorerKeystoreTest {
    /**
     * Store and key password of every fixture; keystore passes it to keytool for both.
     */
    static final String PW = "123456";
    static Path dir;
    static Path p12;
    static Path jks;
    static Path card;
    /**
     * Per-test state, recreated in open so no test sees another's settings or explorer.
     */
    Settings settings;
    KeystoreExplorerStage explorer;
    Stage stage;

    @BeforeAll
    static void fixtures() throws Exception {
        dir = Files.createTempDirectory("ks");
        System.setProperty("user.home", dir.toString());
        // Points the card code at the cards folder; one test clears it to check that no token
        // storage is offered then.
        System.setProperty("pcsc.cards", dir.resolve("cards").toString());
        // The signer key gets digitalSignature and nonRepudiation plus three extended usages, the
        // last a bare OID with no label, all read back by the details tests.
        p12 = keystore("user.p12", "PKCS12", "signer", "CN=Signer One,O=Org,C=KZ",
                "-ext", "KU=digitalSignature,nonRepudiation", "-ext", "EKU=emailProtection,1.2.398.3.3.4.1.1,1.2.3.4");
        // A second key in the same file, so user.p12 lists two aliases: auth, then signer.
        keytool("-genkeypair", "-keystore", p12.toString(), "-storepass", PW, "-alias", "auth", "-keyalg", "EC",
                "-dname", "CN=Auth", "-ext", "KU=keyAgreement,decipherOnly");
        jks = keystore("store.jks", "JKS", "jkey", "CN=Jks Key", "-ext", "KU=keyCertSign,cRLSign,digitalSignature");
        // Starting two years back with the 100-day validity keystore always sets, this certificate
        // has already expired.
        Path old = keystore("old.p12", "PKCS12", "old", "CN=Old", "-startdate", "-2y");
        keytool("-exportcert", "-keystore", old.toString(), "-storepass", PW, "-alias", "old", "-rfc",
                "-file", dir.resolve("old.pem").toString());
        keytool("-exportcert", "-keystore", old.toString(), "-storepass", PW, "-alias", "old",
                "-file", dir.resolve("old.cer").toString());
        // The expired certificate goes into the JKS as a trusted entry named expired, which the
        // table lists before jkey.
        keytool("-importcert", "-noprompt", "-keystore", jks.toString(), "-storepass", PW, "-alias", "expired",
                "-file", dir.resolve("old.pem").toString());
        // The card is a PKCS#12 named Reader 1.p12 under a KAZTOKEN folder; the card tests expect
        // a reader named Reader 1 holding cardauth and cardkey.
        card = keystore("cards/KAZTOKEN/Reader 1.p12", "PKCS12", "cardkey", "CN=Card Holder");
        keytool("-genkeypair", "-keystore", card.toString(), "-storepass", PW, "-alias", "cardauth", "-keyalg", "EC",
                "-dname", "CN=Card Auth");
        FxTestSupport.startFx();
    }

    @BeforeEach
    void open() throws Exception {
        settings = new Settings();
        // Built on the FX thread; the stage is shown in a separate FX call.
        explorer = fx(() -> new KeystoreExplorerStage(settings));
        stage = explorer.getStage();
        fx(() -> { stage.show(); return null; });
    }

    @AfterEach
    void close() throws Exception {
        // Copies the window list first, since hiding a window changes Window.getWindows() while
        // the loop runs.
        fx(() -> { new ArrayList<>(Window.getWindows()).forEach(Window::hide); return null; });
    }

    @Test
    void opensPkcs12AndJksListsEntriesAndRemembersPath() throws Exception {
        assumeXdotool();
        // With no recent path the path field is empty, so submitting yields the no-path error;
        // close=false keeps the dialog open for the chooser step.
        settings.setRecentPath(null);
        Stage d = openDialog();
        assertEquals(loc("ks.explorer.err.no_path"), submit(d, Storage.PKCS12, PW, false));
        // Button 1 of the dialog opens the chooser; ctrl+l focuses its location entry, and the
        // step ends once the dialog's path field shows the file.
        choose(() -> nodes(d, Button.class).get(1).fire(), loc("ui.window.title.choose_file"), "ctrl+l", p12,
                () -> p12.toString().equals(path(d)));
        assertEquals(loc("ui.text.error.incorrect_password_p12"), submit(d, Storage.PKCS12, "wrong!", false));
        // A wrong password leaves the dialog open with its error; the right one closes it and
        // loads both entries.
        assertNull(submit(d, Storage.PKCS12, PW, true));
        assertEquals(List.of("auth", "signer"), aliases());
        assertEquals(loc("ks.explorer.loaded") + " 2", status());
        // A new Settings reads the path back, so it was persisted and not only held in this
        // instance.
        assertEquals(p12.toString(), new Settings().getRecentPath());

        // Load opens its dialog on the recent path, so setting it here selects the JKS without a
        // chooser.
        settings.setRecentPath(jks.toString());
        assertNull(load(Storage.JKS, PW));
        assertEquals(List.of("expired", "jkey"), aliases());
        KeystoreExplorerStage.EntryRow expired = rows().get(0);
        assertTrue(expired.isExpired());
        assertEquals(loc("ks.explorer.status.expired"), expired.status.get());
        assertEquals("Old", expired.subjectCn.get());
        // The expired row is also styled; this waits for any rendered row cell whose inline style
        // holds the expired row's colour.
        await(() -> stage.getScene().getRoot().lookupAll(".table-row-cell").stream()
                .anyMatch(n -> n.getStyle().contains("#f7d6d6")));
        // A second dialog opens on the path last loaded.
        Stage next = openDialog();
        assertEquals(jks.toString(), fx(() -> path(next)));
    }

    @Test
    void opensCardInStandInReader() throws Exception {
        Stage d = openDialog();
        // Only the storage is switched; the second combo box then holds the card, named by its
        // terminal.
        fx(() -> { storage(d, Storage.KAZTOKEN); return null; });
        assertEquals("Reader 1", fx(() -> ((Smartcard) nodes(d, ComboBox.class).get(1).getValue()).getTerminalName()));
        assertNull(submit(d, Storage.KAZTOKEN, PW));
        assertEquals(List.of("cardauth", "cardkey"), aliases());
    }

    @Test
    void showsDetailsOfSelectedRow() throws Exception {
        settings.setRecentPath(p12.toString());
        load(Storage.PKCS12, PW);
        String text = details(1);
        X509Certificate cert = rows().get(1).cert;
        // The serial is expected in upper-case hex, and the key usage line starts with the bits in
        // hex: digitalSignature 0x80 plus nonRepudiation 0x40 give C0.
        for (String part : new String[] {"CN=Signer One", cert.getSerialNumber().toString(16).toUpperCase(),
                cert.getSigAlgName(), "Key usage:  C0, " + loc("ku.digital_signature"), loc("ku.non_repudiation"),
                loc("eku.id_kp_email_protection") + " (1.3.6.1.5.5.7.3.4)", loc("eku.id_fl") + " (1.2.398.3.3.4.1.1)"}) {
            assertTrue(text.contains(part), part + " in " + text);
        }
    }

    @Test
    void opensCertificateFilesAndCountsErrors() throws Exception {
        assumeXdotool();
        // A file that is not a certificate adds no row and is counted in the status as one error.
        Path broken = Files.write(dir.resolve("broken.cer"), "not a certificate".getBytes());
        openCert(dir.resolve("old.pem"));
        openCert(dir.resolve("old.cer"));
        openCert(broken);
        // PEM and DER of the same certificate each add a row under alias old, and the two rows
        // hold equal certificates.
        assertEquals(List.of("old", "old"), aliases());
        assertEquals(rows().get(0).cert, rows().get(1).cert);
        assertEquals("Old", rows().get(1).subjectCn.get());
        assertTrue(status().endsWith("errors: 1"), status());
    }

    @Test
    void exportsDerAndPem() throws Exception {
        assumeXdotool();
        settings.setRecentPath(p12.toString());
        load(Storage.PKCS12, PW);
        fx(() -> { table().getSelectionModel().select(1); return null; });
        X509Certificate cert = rows().get(1).cert;
        for (String kind : new String[] {"der", "pem"}) {
            Path out = dir.resolve("signer-export." + kind);
            String title = loc("ks.explorer.action.export_" + kind);
            // ctrl+a selects whatever the save chooser has in its focused entry, so the typed path
            // replaces it; the effect is the written bytes, null until the file exists and is not
            // empty.
            byte[] data = choose(() -> item(table().getContextMenu().getItems(), title).fire(), title, "ctrl+a", out,
                    () -> Files.exists(out) && Files.size(out) > 0 ? Files.readAllBytes(out) : null);
            // Only the pem export begins with the PEM header, and both decode to the selected
            // certificate.
            assertEquals(kind.equals("pem"), new String(data).startsWith("-----BEGIN CERTIFICATE-----"));
            assertEquals(cert, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)));
        }
    }

    @Test
    void changesPassword() throws Exception {
        Path copy = Files.copy(jks, dir.resolve("pw.jks"));
        settings.setRecentPath(copy.toString());
        load(Storage.JKS, PW);
        // Fired through runLater so the test thread is not held while the handler runs; the dialog
        // is then found by its title.
        later(() -> menu("ks.explorer.change_password").fire());
        Stage d = window(loc("ks.explorer.change_password"));
        // The dialog stays open on a mismatch or an unchanged password and closes on success, when
        // changePassword returns null.
        assertEquals(loc("ks.explorer.password_mismatch"), changePassword(d, PW, "new-pass", "other"));
        assertEquals(loc("ks.explorer.password_same"), changePassword(d, PW, PW, PW));
        assertNull(changePassword(d, PW, "new-pass", "new-pass"));
        assertEquals(loc("ks.explorer.change_password_ok"), status());
        // The JKS now opens only with the new password, and the key's own password changed with
        // it.
        KeyStore ks = KeyStore.getInstance(copy.toFile(), "new-pass".toCharArray());
        assertNotNull(ks.getKey("jkey", "new-pass".toCharArray()));
        assertThrows(Exception.class, () -> KeyStore.getInstance(copy.toFile(), PW.toCharArray()));
        // an import afterwards writes the store as it now is: its key opens with the new password only
        assumeXdotool();
        importCert("imported");
        ks = KeyStore.getInstance(copy.toFile(), "new-pass".toCharArray());
        assertNotNull(ks.getCertificate("imported"));
        assertNotNull(ks.getKey("jkey", "new-pass".toCharArray()));
    }

    @Test
    void importsCertificateIntoJks() throws Exception {
        assumeXdotool();
        Path copy = Files.copy(jks, dir.resolve("import.jks"));
        settings.setRecentPath(copy.toString());
        load(Storage.JKS, PW);
        // The import dialog proposes the certificate's subject CN, Old, as alias; importCert
        // replaces it with the given alias.
        assertEquals("Old", importCert("imported"));
        assertNotNull(KeyStore.getInstance(copy.toFile(), PW.toCharArray()).getCertificate("imported"));
    }

    @Test
    void deletesFromJksAndCard() throws Exception {
        Path copy = Files.copy(jks, dir.resolve("del.jks"));
        // The card file is saved so the finally block can undo the delete, leaving the fixture
        // intact for other tests.
        byte[] cardBytes = Files.readAllBytes(card);
        try {
            assertNull(submit(openDialog(), Storage.KAZTOKEN, PW));
            // Row 1 is cardkey; deleting it through the explorer removes the alias from the card
            // file itself.
            delete(1);
            assertEquals(List.of("cardauth"), aliases());
            assertEquals(List.of("cardauth"), Collections.list(KeyStore.getInstance(card.toFile(), PW.toCharArray()).aliases()));
        } finally {
            Files.write(card, cardBytes);
        }

        settings.setRecentPath(copy.toString());
        load(Storage.JKS, PW);
        // Row 0 is the expired certificate entry.
        delete(0);
        assertEquals(List.of("jkey"), aliases());
        assertFalse(KeyStore.getInstance(copy.toFile(), PW.toCharArray()).containsAlias("expired"));
        // an import afterwards keeps the deleted entry gone
        assumeXdotool();
        importCert("imported");
        KeyStore ks = KeyStore.getInstance(copy.toFile(), PW.toCharArray());
        // Aliases are sorted before comparing because a KeyStore makes no promise about their
        // order.
        assertEquals(List.of("imported", "jkey"), Collections.list(ks.aliases()).stream().sorted().collect(Collectors.toList()));
    }

    // ---- error texts, storage list, key usage, delete

    @Test
    void wrongPasswordIsLocalisedForEveryStorage() throws Exception {
        // PKCS12, JKS and the card all answer a bad password with the same localised text, and the
        // storage is named in the assertion message.
        for (Object[] s : new Object[][] {{Storage.PKCS12, p12}, {Storage.JKS, jks}, {Storage.KAZTOKEN, card}}) {
            settings.setRecentPath(s[1].toString());
            assertEquals(loc("ui.text.error.incorrect_password_p12"), load((Storage) s[0], "bad-password"), s[0].toString());
        }
    }

    @Test
    void storagesArePkcs12ThenJksThenTokensWithACard() throws Exception {
        Stage d = openDialog();
        assertEquals(List.of(Storage.PKCS12, Storage.JKS, Storage.KAZTOKEN), storages(d));
        fx(() -> { d.close(); return null; });
        // clearProperty returns the previous value, which finally restores for the tests that
        // follow.
        String cards = System.clearProperty("pcsc.cards");
        try {
            assertEquals(List.of(Storage.PKCS12, Storage.JKS), storages(openDialog()));
        } finally {
            System.setProperty("pcsc.cards", cards);
        }
    }

    @Test
    void keyUsageAndExtendedKeyUsageText() throws Exception {
        settings.setRecentPath(p12.toString());
        load(Storage.PKCS12, PW);
        String auth = details(0);
        // 0880 is two bytes of key usage bits: keyAgreement is bit 4, 0x08 in the first byte, and
        // decipherOnly bit 8, 0x80 in the second; each further usage gets its own line, indented
        // twelve spaces to line up under the first.
        assertTrue(auth.contains("Key usage:  0880, " + loc("ku.key_agreement") + "\n            "
                + loc("ku.decipher_only") + "\n"), auth);
        // The auth key has no extended usages, so no Ext usage line is printed.
        assertFalse(auth.contains("Ext usage"));
        assertTrue(details(1).contains("Ext usage:  " + loc("eku.id_kp_email_protection") + " (1.3.6.1.5.5.7.3.4)\n            "
                + loc("eku.id_fl") + " (1.2.398.3.3.4.1.1)\n            1.2.3.4\n"), details(1));
        // Makes sure eku.id_fl resolves to text, not to something that still starts with its key,
        // so the checks above compare real labels.
        assertFalse(loc("eku.id_fl").startsWith("eku."));
    }

    @Test
    void deleteOnlyForJksAndCardEntries() throws Exception {
        assumeXdotool();
        settings.setRecentPath(p12.toString());
        load(Storage.PKCS12, PW);
        // Delete is disabled for a PKCS12 entry and for a row from a certificate file, and enabled
        // for JKS and card entries.
        assertTrue(deleteDisabled(0));
        settings.setRecentPath(jks.toString());
        load(Storage.JKS, PW);
        assertFalse(deleteDisabled(0));
        openCert(dir.resolve("old.pem"));
        assertTrue(deleteDisabled(2));
        assertNull(submit(openDialog(), Storage.KAZTOKEN, PW));
        assertFalse(deleteDisabled(0));
    }

    // ---- driving the stage and its dialogs

    static Path keystore(String name, String type, String alias, String dname, String... extra) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        List<String> args = new ArrayList<>(List.of("-genkeypair", "-keystore", file.toString(), "-storetype", type,
                "-storepass", PW, "-keypass", PW, "-alias", alias, "-keyalg", "EC", "-dname", dname, "-validity", "100"));
        args.addAll(List.of(extra));
        keytool(args.toArray(new String[0]));
        return file;
    }

    static void keytool(String... args) throws Exception {
        // Runs the keytool of the JDK that runs the tests; stderr is merged into the output so a
        // non-zero exit shows keytool's message in the assertion.
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /** The native file chooser is driven with xdotool, as a user would with the keyboard. */
    static void assumeXdotool() throws Exception {
        // Where which cannot find xdotool, the test is skipped rather than failed.
        Assumptions.assumeTrue(new ProcessBuilder("which", "xdotool").start().waitFor() == 0, "xdotool needed");
    }

    /** Fires {@code action}, types {@code file} into the native file chooser titled {@code title} that it opens, as a user
     *  would, and returns {@code effect}'s result; the whole step is retried while the chooser closes without that effect. */
    static <T> T choose(Runnable action, String title, String focusKey, Path file, Callable<T> effect) throws Exception {
        // The title becomes an anchored regex for xdotool search; brackets become dots so a
        // bracket in a localised title matches itself instead of forming a group.
        String name = "^" + title.replaceAll("[()]", ".") + "$";
        for (int attempt = 1; ; attempt++) {
            later(action);
            // Waits up to 200 polls, about 10 s, for a visible window with that title and takes
            // the last id listed.
            String id = poll(() -> last(xdo("search", "--onlyvisible", "--name", name)), 200);
            assertNotNull(id, "no file chooser " + title);
            // True while the id still appears in a new search; the leading newline lets the first
            // id also match as a whole line.
            Callable<Boolean> open = () -> ("\n" + xdo("search", "--onlyvisible", "--name", name)).contains("\n" + id + "\n");
            // Focuses the chooser and polls up to 100 times until xdotool reports it as the
            // focused window.
            assertNotNull(poll(() -> { xdo("windowfocus", id); return xdo("getwindowfocus", "-f").trim().equals(id); }, 100),
                    "chooser not focused");
            xdo("key", "--window", id, focusKey);
            Thread.sleep(300); // lets the chooser settle on the entry that key focused
            xdo("type", "--window", id, "--delay", "5", file.toString());
            // Return again if the location entry took it; then Escape twice (the first only leaves the entry)
            int keys = 0;
            // At most five keys, three Return then two Escape, stopping as soon as the chooser has
            // closed; each key waits up to 20 polls.
            for (; keys < 5 && open.call(); keys++) {
                xdo("key", "--window", id, keys < 3 ? "Return" : "Escape");
                poll(() -> !open.call(), 20);
            }
            assertFalse(open.call(), title + " still open");
            // When Escape had to be sent, the effect gets only 40 polls, about 2 s, instead of
            // 300.
            T result = poll(() -> fx(effect), keys > 3 ? 40 : 300);
            if (result != null) return result;
            // The whole step is retried up to three attempts in all, then fails with the file and
            // title.
            assertTrue(attempt < 3, "no effect of choosing " + file + " in " + title);
        }
    }

    static String last(String lines) {
        // Keeps only the last line: (?s) lets .* cross newlines, so everything up to the last
        // newline goes; for example "12\n34\n" trims to "12\n34" and returns "34", while blank
        // output returns null.
        return lines.isBlank() ? null : lines.trim().replaceAll("(?s).*\n", "");
    }

    static String xdo(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("xdotool"));
        cmd.addAll(List.of(args));
        // Output is read before waitFor, and the exit code is not checked, so a search that finds
        // nothing reads as an empty string.
        Process p = new ProcessBuilder(cmd).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    static <T> T fx(Callable<T> c) throws Exception {
        // Runs the callable directly when already on the FX thread, so nested calls do not pass
        // through onFx from that thread.
        return Platform.isFxApplicationThread() ? c.call() : FxTestSupport.onFx(c);
    }

    static void later(Runnable r) {
        Platform.runLater(r);
    }

    static <T> T poll(Callable<T> c, int tries) throws Exception {
        // Up to tries calls, 50 ms apart; null and Boolean.FALSE both mean not yet, and null is
        // returned when the tries run out.
        for (int i = 0; i < tries; i++, Thread.sleep(50)) {
            T v = c.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
        }
        return null;
    }

    static <T> T await(Callable<T> c) throws Exception {
        // Up to 300 polls on the FX thread, about 15 s, failing with timed out when nothing
        // arrives.
        T v = poll(() -> fx(c), 300);
        if (v == null) throw new AssertionError("timed out");
        return v;
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object o) {
        return (T) o;
    }

    static <T extends Node> List<T> nodes(Window w, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(w.getScene().getRoot(), type, found);
        return found;
    }

    /**
     * Depth-first in child order, so get(0) and get(1) on the result follow the scene graph's
     * layout order.
     */
    static <T extends Node> void collect(Node n, Class<T> type, List<T> found) {
        if (type.isInstance(n)) found.add(type.cast(n));
        if (n instanceof Parent) ((Parent) n).getChildrenUnmodifiable().forEach(c -> collect(c, type, found));
    }

    static Stage window(String title) throws Exception {
        return await(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w instanceof Stage
                && title.equals(((Stage) w).getTitle())).map(w -> (Stage) w).findFirst().orElse(null));
    }

    static Stage dialogStage() {
        // The first window whose scene root is a DialogPane, or null, which lets it serve as a
        // poll effect until a dialog appears.
        return Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (Stage) w).findFirst().orElse(null);
    }

    static String path(Stage d) {
        // PasswordField extends TextField, so password fields are excluded to reach the path
        // field.
        return nodes(d, TextField.class).stream().filter(t -> !(t instanceof PasswordField)).findFirst().get().getText();
    }

    static Object pressDialogButton(Window w, ButtonType type) {
        ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(type)).fire();
        return null;
    }

    String loc(String key) {
        return settings.localise(key);
    }

    static MenuItem item(List<MenuItem> items, String text) {
        return items.stream().filter(i -> text.equals(i.getText())).findFirst().get();
    }

    MenuItem menu(String key) {
        // Items of the first menu in the menu bar at the top of the BorderPane root, matched by
        // localised text.
        return item(((MenuBar) ((BorderPane) stage.getScene().getRoot()).getTop()).getMenus().get(0).getItems(), loc(key));
    }

    TableView<KeystoreExplorerStage.EntryRow> table() {
        return cast(nodes(stage, TableView.class).get(0));
    }

    List<KeystoreExplorerStage.EntryRow> rows() throws Exception {
        return fx(() -> new ArrayList<>(table().getItems()));
    }

    List<String> aliases() throws Exception {
        return rows().stream().map(r -> r.aliasValue).collect(Collectors.toList());
    }

    Label statusLabel() {
        // The status label is the first child of the HBox at the bottom of the root.
        return (Label) ((HBox) ((BorderPane) stage.getScene().getRoot()).getBottom()).getChildren().get(0);
    }

    String status() throws Exception {
        return fx(() -> statusLabel().getText());
    }

    String details(int row) throws Exception {
        // Selects the row and reads the details text area in the same FX task, after the selection
        // has been applied.
        return fx(() -> { table().getSelectionModel().select(row); return nodes(stage, TextArea.class).get(0).getText(); });
    }

    Stage openDialog() throws Exception {
        later(() -> menu("ks.explorer.open_keystore").fire());
        return window(loc("ks.explorer.open_ks_title"));
    }

    static void storage(Stage d, Storage storage) {
        ComboBox<AllowedStorage> combo = cast(nodes(d, ComboBox.class).get(0));
        // The combo holds AllowedStorage items; get throws when the storage is not offered.
        combo.setValue(combo.getItems().stream().filter(s -> s.getStorage() == storage).findFirst().get());
    }

    static List<Storage> storages(Stage d) throws Exception {
        ComboBox<AllowedStorage> combo = cast(nodes(d, ComboBox.class).get(0));
        return fx(() -> combo.getItems().stream().map(AllowedStorage::getStorage).collect(Collectors.toList()));
    }

    /** Opens the keystore through the dialog: null when it loaded, else the dialog's error text. */
    String load(Storage storage, String password) throws Exception {
        return submit(openDialog(), storage, password);
    }

    String submit(Stage d, Storage storage, String password) throws Exception {
        return submit(d, storage, password, true);
    }

    String submit(Stage d, Storage storage, String password, boolean close) throws Exception {
        fx(() -> {
            // The status is cleared first, so the wait for the loaded text below cannot match a
            // message from an earlier load.
            statusLabel().setText("");
            storage(d, storage);
            nodes(d, PasswordField.class).get(0).setText(password);
            nodes(d, Button.class).stream().filter(b -> b.isDefaultButton()).findFirst().get().fire();
            return null;
        });
        // Waits until the dialog has closed, giving an empty string, or shows a non-empty error
        // label, whose text is returned.
        String error = await(() -> !d.isShowing() ? "" : errorText(d));
        if (!error.isEmpty()) {
            if (close) fx(() -> { d.close(); return null; });
            return error;
        }
        // After the dialog closes, waits for the loaded status; null means the keystore was
        // opened.
        await(() -> status().startsWith(loc("ks.explorer.loaded")));
        return null;
    }

    static String errorText(Window d) {
        // The error label is told apart by its inline colour style and non-empty text; null when
        // there is none.
        return nodes(d, Label.class).stream().filter(l -> l.getStyle().contains("#cc0000") && !l.getText().isEmpty())
                .map(Label::getText).findFirst().orElse(null);
    }

    String changePassword(Stage d, String old, String pw, String confirm) throws Exception {
        fx(() -> {
            // The three password fields are, in order, the old password, the new one and its
            // confirmation.
            List<PasswordField> f = nodes(d, PasswordField.class);
            f.get(0).setText(old);
            f.get(1).setText(pw);
            f.get(2).setText(confirm);
            nodes(d, Button.class).stream().filter(b -> b.isDefaultButton()).findFirst().get().fire();
            return null;
        });
        String error = await(() -> !d.isShowing() ? "" : errorText(d));
        return error.isEmpty() ? null : error;
    }

    void openCert(Path file) throws Exception {
        // The status is cleared before the menu fires, so the cert-loaded text the effect waits
        // for comes from this file.
        choose(() -> { statusLabel().setText(""); menu("ks.explorer.open_cert").fire(); }, loc("ks.explorer.open_cert"),
                "ctrl+l", file, () -> status().startsWith(loc("ks.explorer.cert_loaded")));
    }

    /** Imports old.pem through the native file chooser under {@code alias}; returns the alias the dialog offered. */
    String importCert(String alias) throws Exception {
        // The effect is the dialog that appears after the file is chosen; its first text field
        // holds the proposed alias.
        Stage d = choose(() -> menu("ks.explorer.action.import_cert").fire(), loc("ks.explorer.action.import_cert"),
                "ctrl+l", dir.resolve("old.pem"), KeystoreExplorerKeystoreTest::dialogStage);
        String offered = fx(() -> nodes(d, TextField.class).get(0).getText());
        fx(() -> { nodes(d, TextField.class).get(0).setText(alias); return pressDialogButton(d, ButtonType.OK); });
        await(() -> aliases().contains(alias));
        return offered;
    }

    boolean deleteDisabled(int row) throws Exception {
        return fx(() -> {
            table().getSelectionModel().select(row);
            ContextMenu cm = table().getContextMenu();
            // The context menu is shown on the stage before the item is read, as on a right click,
            // and then hidden again.
            cm.show(stage);
            boolean disabled = item(cm.getItems(), loc("ks.explorer.action.delete")).isDisable();
            cm.hide();
            return disabled;
        });
    }

    void delete(int row) throws Exception {
        // Checks that delete is enabled, fires it through runLater, confirms the dialog with OK
        // and waits for the delete-ok status.
        assertFalse(deleteDisabled(row));
        later(() -> item(table().getContextMenu().getItems(), loc("ks.explorer.action.delete")).fire());
        Stage confirm = await(KeystoreExplorerKeystoreTest::dialogStage);
        fx(() -> pressDialogButton(confirm, ButtonType.OK));
        await(() -> status().equals(loc("ks.explorer.msg.delete_ok")));
    }
}
