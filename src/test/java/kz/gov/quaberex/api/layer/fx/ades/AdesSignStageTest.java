/*
 * Drives the signing window through its private fields as a user would, then checks the files it
 * writes for each AdES format. setUp issues a PKCS12 signer from NcaTestServer, builds one window
 * and loads the key into it, and every test shares that window and the temporary folder. sign sets
 * the combos, fills the row list, presses Sign and polls until the button is enabled again.
 * Results are checked with Bouncy Castle CMS verification, PDFBox, or the AdES services through
 * validate.
 */
package kz.gov.quaberex.api.layer.fx.ades;

import static kz.gov.quaberex.api.layer.fx.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.gov.quaberex.ades.AdesContext;
import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.document.FileDocument;
import kz.gov.quaberex.ades.parameters.SignatureLevel;
import kz.gov.quaberex.ades.parameters.SignaturePackaging;
import kz.gov.quaberex.ades.pdf.PdfVisibleSignatureBuilder;
import kz.gov.quaberex.ades.service.DocumentSignatureService;
import kz.gov.quaberex.ades.validation.ValidationReport;
import kz.gov.quaberex.ades.validation.ValidationStatus;
import kz.gov.quaberex.api.layer.fx.ades.AdesSignStage.FileRow;
import kz.gov.quaberex.api.layer.model.Settings;
import kz.gov.quaberex.nca.server.NcaTestServer;
import kz.gov.quaberex.provider.utils.ProviderUtil;

/** The signing window's jobs, run as the window runs them, against the NCA stand-in server. */
class AdesSignStageTest {

    /**
     * One folder serves the whole class and also becomes user.home; files written by one test stay
     * visible to the rest.
     */
    @TempDir
    static Path dir;
    static NcaTestServer nca;
    static Settings settings;
    static AdesSignStage window;
    static X509Certificate signer;

    @BeforeAll
    static void setUp() throws Exception {
        // Points user.home at the temporary folder, so files the code under test keeps under the
        // home directory land there.
        System.setProperty("user.home", dir.toString());
        nca = NcaTestServer.start().useAsDefaults();
        Path p12 = nca.issue("SIGNER", "secret", true);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            keyStore.load(in, "secret".toCharArray());
        }
        // Only the first alias is used, both for the certificate and for loadCredential.
        String alias = keyStore.aliases().nextElement();
        signer = (X509Certificate) keyStore.getCertificate(alias);
        settings = new Settings();
        window = onFx(() -> new AdesSignStage(null, settings, ProviderUtil.loadKalkanProvider(), null));
        // The key the keystore dialog would give, loaded by the window itself.
        onFx(() -> {
            field("keyStore").set(window, keyStore);
            field("password").set(window, "secret".toCharArray());
            Method load = AdesSignStage.class.getDeclaredMethod("loadCredential", String.class);
            load.setAccessible(true);
            return load.invoke(window, alias);
        });
        // The key field may be filled later, so the test polls for up to 100 × 100 ms (about 10 s)
        // before checking that its text starts with the name given to issue.
        for (int i = 0; i < 100 && onFx(() -> ((TextField) get("keyField")).getText().isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertTrue(onFx(() -> ((TextField) get("keyField")).getText()).startsWith("SIGNER"));
    }

    @AfterAll
    static void tearDown() {
        nca.close();
    }

    @Test
    void cadesEnvelopingAndDetached() throws Exception {
        // One input is signed twice: the enveloping output gets .p7m appended to the full name,
        // and the detached output gets .p7s.
        File txt = write("note.txt", "hello");
        FileRow enveloping = sign(AdesFormat.CADES, SignatureLevel.B, SignaturePackaging.ENVELOPING, txt).get(0);
        assertEquals("note.txt.p7m", enveloping.signedFile.getName());
        assertEquals(1, verifyCms(new CMSSignedData(Files.readAllBytes(enveloping.signedFile.toPath()))));
        FileRow detached = sign(AdesFormat.CADES, SignatureLevel.B, SignaturePackaging.DETACHED, txt).get(0);
        assertEquals("note.txt.p7s", detached.signedFile.getName());
        // A detached signature holds no content, so the original file is handed to CMSSignedData
        // before verifying.
        assertEquals(1, verifyCms(new CMSSignedData(new CMSProcessableFile(txt),
                Files.readAllBytes(detached.signedFile.toPath()))));
    }

    @Test
    void xadesEnvelopedAndEnveloping() throws Exception {
        File xml = write("data.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc>данные</doc>");
        // Loops over every packaging XADES offers. Enveloped output must show the signature right
        // after the content inside the root element, and enveloping output must carry a ds:Object.
        for (SignaturePackaging packaging : AdesFormat.XADES.getPackagings()) {
            File out = sign(AdesFormat.XADES, SignatureLevel.B, packaging, xml).get(0).signedFile;
            String text = Files.readString(out.toPath());
            assertTrue(text.contains(packaging == SignaturePackaging.ENVELOPED ? "<doc>данные<ds:Signature" : "<ds:Object"));
            assertEquals(ValidationStatus.VALID, validate(AdesFormat.XADES, out).getStatus());
        }
    }

    @Test
    void padesWithStampOnAppendedPage() throws Exception {
        File pdf = pdf("doc.pdf", PDRectangle.A4.getHeight());
        // A blank 60 × 20 image, encoded as PNG, serves as the stamp's logo.
        BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        onFx(() -> {
            field("logoBytes").set(window, png.toByteArray());
            ((TextField) get("reasonField")).setText("Согласовано");
            return null;
        });
        // The window is shared by all tests, so the finally block clears the logo and reason even
        // when an assertion fails.
        try {
            File out = sign(AdesFormat.PADES, SignatureLevel.B, null, pdf).get(0).signedFile;
            assertEquals("doc-signed.pdf", out.getName());
            try (PDDocument document = Loader.loadPDF(out)) {
                // The stamp goes on an appended second page, read as page index 1; its top must
                // sit MARGIN below the page height, within 0.5 point.
                assertEquals(2, document.getNumberOfPages());
                assertEquals("Согласовано", document.getLastSignatureDictionary().getReason());
                PDRectangle stamp = document.getPage(1).getAnnotations().get(0).getRectangle();
                assertEquals(PDRectangle.A4.getHeight() - PdfSignatureLayout.MARGIN, stamp.getUpperRightY(), 0.5);
                float text = PdfVisibleSignatureBuilder.defaultAppearance(signer).contentHeight();
                // The stamp is taller than the default text block alone, which shows the logo took
                // space above the text.
                assertTrue(stamp.getHeight() > text, "the logo sits above the text");
            }
            assertEquals(ValidationStatus.VALID, validate(AdesFormat.PADES, out).getStatus());
        } finally {
            onFx(() -> {
                field("logoBytes").set(window, null);
                ((TextField) get("reasonField")).clear();
                return null;
            });
        }
    }

    @Test
    void everyFormatAtLta() throws Exception {
        // Each format gets its own input; 842 is roughly the A4 height in points.
        File[] inputs = {write("lta.txt", "archive"), write("lta.xml", "<a/>"), pdf("lta.pdf", 842)};
        AdesFormat[] formats = {AdesFormat.CADES, AdesFormat.XADES, AdesFormat.PADES};
        for (int i = 0; i < formats.length; i++) {
            // Signs at LTA with each format's first packaging and expects validation to confirm
            // LTA; row.detail supplies the failure message.
            FileRow row = sign(formats[i], SignatureLevel.LTA, formats[i].getPackagings()[0], inputs[i]).get(0);
            assertEquals(SignatureLevel.LTA, AdesUtil.verifiedLevel(validate(formats[i], row.signedFile)), row.detail.get());
        }
    }

    /** An unsigned PDF gets the full stamp, the next signer only the note, the one after no stamp. */
    @Test
    void stampThenNoteThenInvisible() throws Exception {
        // These are the heights of the full stamp and of the note line in 8-point type. The page
        // is 100 + box + note tall, and the loop expects a full stamp, then a note, then no
        // visible stamp.
        float box = PdfVisibleSignatureBuilder.defaultAppearance(signer).contentHeight();
        float note = new PdfVisibleSignatureBuilder().fontSize(8)
                .line(AdesUtil.localise(new Locale("kk"), "ades.pdf.invisible_note")).contentHeight();
        File file = pdf("short.pdf", 100 + box + note);
        String[] statuses = {"ades.status.signed", "ades.status.signed", "ades.status.signed_invisible"};
        float[] heights = {box, note};
        // Trace: round 0 leaves one widget of height box on page index 1, and round 1 adds a
        // second widget of height note. Round 2 adds none, so two widgets remain and widget 1
        // keeps the note height.
        for (int i = 0; i < 3; i++) {
            FileRow row = sign(AdesFormat.PADES, SignatureLevel.B, null, file).get(0);
            assertEquals(settings.localise(statuses[i]), row.status.get(), row.detail.get());
            file = row.signedFile;
            try (PDDocument document = Loader.loadPDF(file)) {
                assertEquals(2, document.getNumberOfPages());
                List<PDAnnotation> widgets = document.getPage(1).getAnnotations();
                // Math.min caps the expected widget count and the checked index, because the third
                // signature adds no widget.
                assertEquals(Math.min(i + 1, 2), widgets.size());
                assertEquals(heights[Math.min(i, 1)], widgets.get(Math.min(i, 1)).getRectangle().getHeight(), 0.5);
            }
        }
        assertEquals(ValidationStatus.VALID, validate(AdesFormat.PADES, file).getStatus());
    }

    @Test
    void p7mInCadesModeIsCoSigned() throws Exception {
        // A .p7m produced by the window is signed again in CADES mode.
        File p7m = sign(AdesFormat.CADES, SignatureLevel.B, SignaturePackaging.ENVELOPING,
                write("co.txt", "together")).get(0).signedFile;
        FileRow row = sign(AdesFormat.CADES, SignatureLevel.B, SignaturePackaging.ENVELOPING, p7m).get(0);
        assertEquals(settings.localise("ades.status.cosigned"), row.status.get(), row.detail.get());
        // co.txt.p7m already exists as the input, and the co-signed output is expected as
        // co.txt(1).p7m, holding two verified signers.
        assertEquals("co.txt(1).p7m", row.signedFile.getName());
        assertEquals(2, verifyCms(new CMSSignedData(Files.readAllBytes(row.signedFile.toPath()))));
    }

    @Test
    void signedXmlIsRefused() throws Exception {
        File xml = write("again.xml", "<doc/>");
        // Signing an enveloped XML a second time must fail, with the localised already-signed
        // message in the row detail.
        File signed = sign(AdesFormat.XADES, SignatureLevel.B, SignaturePackaging.ENVELOPED, xml).get(0).signedFile;
        FileRow row = sign(AdesFormat.XADES, SignatureLevel.B, SignaturePackaging.ENVELOPED, signed).get(0);
        assertTrue(row.failed);
        assertTrue(row.detail.get().contains(settings.localise("ades.sign.err.xml_already_signed")));
    }

    /** Sets the window up as a user would, presses Sign and waits for the batch to end. */
    @SuppressWarnings("unchecked")
    static List<FileRow> sign(AdesFormat format, SignatureLevel level, SignaturePackaging packaging,
                              File... files) throws Exception {
        // All window changes run in one FX task; the packaging is left as it is when null, as for
        // PADES.
        List<FileRow> rows = onFx(() -> {
            ((ComboBox<AdesFormat>) get("formatCombo")).setValue(format);
            ((ComboBox<SignatureLevel>) get("levelCombo")).setValue(level);
            if (packaging != null) {
                ((ComboBox<SignaturePackaging>) get("packagingCombo")).setValue(packaging);
            }
            // The window's private row list is replaced by fresh FileRow objects, one per file.
            ObservableList<FileRow> list = (ObservableList<FileRow>) get("rows");
            list.clear();
            for (File file : files) {
                list.add(new FileRow(file));
            }
            ((Button) get("signButton")).fire();
            // A copy of the list is returned; it holds the same FileRow objects, whose fields the
            // checks read once the batch ends.
            return new ArrayList<>(list);
        });
        // Polls for up to 600 × 100 ms (about 60 s) while the Sign button stays disabled, taking
        // its re-enabling as the end of the batch.
        for (int i = 0; i < 600 && onFx(() -> ((Button) get("signButton")).isDisabled()); i++) {
            Thread.sleep(100);
        }
        for (FileRow row : rows) {
            // A row with neither an output file nor the failed flag means the wait ran out first.
            assertTrue(row.signedFile != null || row.failed, "batch did not end");
        }
        return rows;
    }

    /**
     * Validates outside the window, using a fresh AdesContext, a verifier from
     * AdesUtil.buildVerifier, and the service chosen by format; CADES is used when the format is
     * neither XADES nor PADES.
     */
    static ValidationReport validate(AdesFormat format, File file) throws Exception {
        AdesContext context = AdesContext.initialize();
        CertificateVerifier verifier = AdesUtil.buildVerifier(context.getProviderName(), true);
        DocumentSignatureService<?> service = format == AdesFormat.XADES ? context.xadesService(verifier)
                : format == AdesFormat.PADES ? context.padesService(verifier) : context.cadesService(verifier);
        return service.validate(new FileDocument(file.toPath(), format.getMimeType()));
    }

    /** The number of signers, each verified against its certificate in the CMS. */
    static int verifyCms(CMSSignedData cms) throws Exception {
        int count = 0;
        // Each signer's certificate is found by its SID in the CMS's own certificate store. next()
        // throws if none matches, and a failed check stops the test.
        for (SignerInformation info : cms.getSignerInfos()) {
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                    (X509CertificateHolder) cms.getCertificates().getMatches(info.getSID()).iterator().next());
            assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            count++;
        }
        return count;
    }

    static File write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    static File pdf(String name, float height) throws Exception {
        File file = dir.resolve(name).toFile();
        try (PDDocument document = new PDDocument()) {
            // One blank page, A4 wide and height points tall.
            document.addPage(new PDPage(new PDRectangle(PDRectangle.A4.getWidth(), height)));
            document.save(file);
        }
        return file;
    }

    /**
     * Reflection helpers: field opens a private field of AdesSignStage, and get reads it from the
     * shared window.
     */
    static Field field(String name) throws Exception {
        Field field = AdesSignStage.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String name) throws Exception {
        return field(name).get(window);
    }
}
