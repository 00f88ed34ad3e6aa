/*
 * Stand-in for the AdES library's visible PAdES stamp builder: lines of text (wrapped to the stamp's
 * width) with an optional logo, given as DSS's SignatureImageParameters for its PDFBox drawer.
 */
package kz.gov.quaberex.ades.pdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import eu.europa.esig.dss.enumerations.ImageScaling;
import eu.europa.esig.dss.enumerations.SignerTextHorizontalAlignment;
import eu.europa.esig.dss.enumerations.SignerTextPosition;
import eu.europa.esig.dss.enumerations.TextWrapping;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.pades.DSSFileFont;
import eu.europa.esig.dss.pades.SignatureFieldParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pdf.pdfbox.visible.nativedrawer.PdfBoxDSSFontMetrics;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;

public class PdfVisibleSignatureBuilder {

    private static final float PADDING = 4f;
    private static final float LOGO_SIZE = 40f;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    private final List<String> lines = new ArrayList<>();
    private byte[] logo;
    private boolean logoOnTop;
    private byte[] font;
    private float fontSize = 9f;
    private float x;
    private float y;
    private float width = 330f;
    private float height;

    /** The signer's CN, IIN and BIN where the certificate has them, and the signing date. */
    public static PdfVisibleSignatureBuilder defaultAppearance(X509Certificate certificate) {
        X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        PdfVisibleSignatureBuilder builder = new PdfVisibleSignatureBuilder();
        List<String> names = values(subject, BCStyle.CN);
        builder.line("Подписано ЭЦП: " + (names.isEmpty() ? subject.toString() : names.get(0)));
        for (String serial : values(subject, BCStyle.SERIALNUMBER)) {
            if (serial.startsWith("IIN")) {
                builder.line("ИИН: " + serial.substring(3));
            }
        }
        for (String unit : values(subject, BCStyle.OU)) {
            if (unit.startsWith("BIN")) {
                builder.line("БИН: " + unit.substring(3));
            }
        }
        return builder.line("Дата подписания: " + DATE.format(LocalDateTime.now()));
    }

    public PdfVisibleSignatureBuilder logo(byte[] image) {
        logo = image;
        return this;
    }

    public PdfVisibleSignatureBuilder logoOnTop() {
        logoOnTop = true;
        return this;
    }

    public PdfVisibleSignatureBuilder font(byte[] ttf) {
        font = ttf;
        return this;
    }

    public PdfVisibleSignatureBuilder fontSize(float size) {
        fontSize = size;
        return this;
    }

    public PdfVisibleSignatureBuilder line(String text) {
        lines.add(text);
        return this;
    }

    /** Where the stamp goes: PDF points from the page's lower left corner. */
    public PdfVisibleSignatureBuilder rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }

    /** The height the text (and a logo above it) needs at the stamp's width. */
    public float contentHeight() throws IOException {
        try (PDDocument scratch = new PDDocument()) {
            PDFont pdFont = loadFont(scratch);
            float textHeight = new PdfBoxDSSFontMetrics(pdFont).computeTextBoundaryBox(wrap(pdFont), fontSize).getHeight()
                    + 2 * PADDING;
            if (logo == null) {
                return textHeight;
            }
            return logoOnTop ? textHeight + LOGO_SIZE : Math.max(textHeight, LOGO_SIZE);
        }
    }

    /** The stamp for page {@code page} (0-based) of {@code pdf}. */
    public SignatureImageParameters build(byte[] pdf, int page) throws AdesException, IOException {
        float boxHeight = height > 0 ? height : contentHeight();
        PDRectangle pageBox;
        String text;
        try (PDDocument document = Loader.loadPDF(pdf)) {
            if (page < 0 || page >= document.getNumberOfPages()) {
                throw new AdesException(AdesErrorCode.INVALID_DOCUMENT, "No page " + (page + 1));
            }
            pageBox = document.getPage(page).getMediaBox();
            text = wrap(loadFont(document));
        }
        SignatureFieldParameters field = new SignatureFieldParameters();
        field.setPage(page + 1);
        field.setOriginX(x - pageBox.getLowerLeftX());
        field.setOriginY(pageBox.getUpperRightY() - y - boxHeight); // DSS counts from the top
        field.setWidth(width);
        field.setHeight(boxHeight);

        SignatureImageTextParameters textParameters = new SignatureImageTextParameters();
        textParameters.setText(text);
        DSSFileFont stampFont = new DSSFileFont(new InMemoryDocument(fontBytes()), fontSize);
        stampFont.setEmbedFontSubset(true);
        textParameters.setFont(stampFont);
        textParameters.setTextWrapping(TextWrapping.FONT_BASED);
        textParameters.setPadding(PADDING);
        textParameters.setSignerTextHorizontalAlignment(SignerTextHorizontalAlignment.LEFT);

        SignatureImageParameters stamp = new SignatureImageParameters();
        stamp.setFieldParameters(field);
        stamp.setTextParameters(textParameters);
        if (logo != null) {
            stamp.setImage(new InMemoryDocument(logo));
            stamp.setImageScaling(ImageScaling.ZOOM_AND_CENTER);
            textParameters.setSignerTextPosition(logoOnTop ? SignerTextPosition.BOTTOM : SignerTextPosition.RIGHT);
        }
        return stamp;
    }

    /** The lines, each broken at spaces to fit the room beside or below the logo. */
    private String wrap(PDFont pdFont) throws IOException {
        float room = width - 2 * PADDING - (logo != null && !logoOnTop ? LOGO_SIZE : 0);
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            StringBuilder current = new StringBuilder();
            for (String word : line.split(" ")) {
                String candidate = current.length() == 0 ? word : current + " " + word;
                if (current.length() > 0 && pdFont.getStringWidth(candidate) / 1000 * fontSize > room) {
                    out.append(current).append('\n');
                    current.setLength(0);
                    current.append(word);
                } else {
                    current.setLength(0);
                    current.append(candidate);
                }
            }
            out.append(current).append('\n');
        }
        return out.length() == 0 ? "" : out.substring(0, out.length() - 1);
    }

    private PDFont loadFont(PDDocument document) throws IOException {
        try (InputStream in = new ByteArrayInputStream(fontBytes())) {
            return PDType0Font.load(document, in, true);
        }
    }

    private byte[] fontBytes() throws IOException {
        if (font == null) {
            try (InputStream in = PdfVisibleSignatureBuilder.class.getResourceAsStream("font.ttf")) {
                if (in == null) {
                    throw new IOException("font.ttf is missing");
                }
                font = in.readAllBytes();
            }
        }
        return font;
    }

    private static List<String> values(X500Name name, ASN1ObjectIdentifier type) {
        List<String> result = new ArrayList<>();
        for (RDN rdn : name.getRDNs(type)) {
            result.add(IETFUtils.valueToString(rdn.getFirst().getValue()));
        }
        return result;
    }
}
