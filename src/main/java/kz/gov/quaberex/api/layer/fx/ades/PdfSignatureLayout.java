package kz.gov.quaberex.api.layer.fx.ades;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.pdf.SignaturePageLayout;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;

/**
 * Decides where the next visible PAdES signature box goes. An unsigned document gets
 * a signature page appended and the box sits at its top. On a signed document the box
 * is stacked below the lowest visible widget of the last page; if it does not fit,
 * only the signer's note is placed there, and if even that does not fit the signature
 * is made invisible.
 */
final class PdfSignatureLayout {

    static final float MARGIN = 40f;   // the signature-box margin
    static final float WIDTH = 330f;   // the signature-box width
    static final float GAP = 8f;       // the vertical breathing space
    private static final float MIN_VISIBLE_SIZE = 2f; // smallest widget side that counts as a visible annotation

    /** How the next signature is placed. */
    enum Mode {
        /** The full signature box fits on {@link #getPage()} at {@link #getX()}/{@link #getBottomY()}. */
        FULL,
        /** No room for the box, but the signer's note alone fits at {@link #getBottomY()}. */
        NOTE,
        /** No room for either: the signature is invisible. */
        INVISIBLE
    }

    private final Mode mode;
    private final byte[] pdf;      // the revision to sign — the input, or one with a page appended
    private final int page;        // the 0-based page the signature box goes on
    private final float bottomY;   // the lower-left corner's y (0 when invisible)

    private PdfSignatureLayout(Mode mode, byte[] pdf, int page, float bottomY) {
        this.mode = mode;
        this.pdf = pdf;
        this.page = page;
        this.bottomY = bottomY;
    }

    Mode getMode() {
        return mode;
    }

    /** The revision to sign — the input PDF, or one with a fresh signature page appended. */
    byte[] getPdf() {
        return pdf;
    }

    /** The 0-based page on which the signature box is drawn. */
    int getPage() {
        return page;
    }

    /** The signature box's lower-left corner, y (PDF points, 0 when invisible). */
    float getBottomY() {
        return bottomY;
    }

    /** The signature box's lower-left corner, x (PDF points). */
    float getX() {
        return MARGIN;
    }

    /**
     * Works out where the next signature goes.
     *
     * @param pdf        the PDF to sign
     * @param boxHeight  the height of the full signature box
     * @param noteHeight the height of the signer's note below the box, or {@code 0} without one
     * @return the layout
     * @throws IOException   if {@code pdf} cannot be read
     * @throws AdesException if a signature page cannot be appended
     */
    static PdfSignatureLayout next(byte[] pdf, float boxHeight, float noteHeight)
            throws AdesException, IOException {
        boolean signed;
        // This first load only checks for existing signature dictionaries. The document is closed
        // before the next load.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            signed = !document.getSignatureDictionaries().isEmpty();
        }

        // A page is appended only when nothing is signed yet. A signed document is placed on its
        // existing last page, without adding pages.
        if (!signed) {
            // Unsigned document: append a signature page and put the box at its top.
            byte[] extended = SignaturePageLayout.appendSignaturePage(pdf);
            try (PDDocument document = Loader.loadPDF(extended)) {
                int page = document.getNumberOfPages() - 1;
                float height = document.getPage(page).getMediaBox().getUpperRightY();
                // Placed from the page top, taking upperRightY as the height. An 842-pt page with
                // a 100-pt box gives 842 - 40 - 100 = 702.
                return new PdfSignatureLayout(Mode.FULL, extended, page,
                        height - MARGIN - boxHeight);
            }
        }

        // Signed document: stack below the lowest visible widget on the last page.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            int page = document.getNumberOfPages() - 1;
            PDPage last = document.getPage(page);
            float floor = last.getMediaBox().getLowerLeftY() + MARGIN; // the lowest the box may sit
            // With no visible widgets, the ceiling is the top margin. With a widget bottom at 600
            // and a 100-pt box, the box bottom is 600 - 8 - 100 = 492.
            float top = lowestWidgetBottom(last, last.getMediaBox().getUpperRightY() - MARGIN);
            // The note sits below the box, so the box must clear the floor plus the note and a
            // gap. With the floor at 40 and a 20-pt note, that is 68.
            float floorWithNote = noteHeight > 0f ? floor + noteHeight + GAP : floor; // room also for the note
            if (top - GAP - boxHeight >= floorWithNote) {
                return new PdfSignatureLayout(Mode.FULL, pdf, page, top - GAP - boxHeight);
            }
            // No room for the full box — try the signer's note alone.
            if (noteHeight > 0f && !hasNote(last, noteHeight) && top - GAP - noteHeight >= floor) {
                return new PdfSignatureLayout(Mode.NOTE, pdf, page, top - GAP - noteHeight);
            }
            // The last page is still reported, but with a bottom of 0, since nothing is drawn.
            return new PdfSignatureLayout(Mode.INVISIBLE, pdf, page, 0f);
        }
    }

    /** The lowest bottom edge of the page's visible widgets, or {@code ceiling} when there is none. */
    private static float lowestWidgetBottom(PDPage page, float ceiling) throws IOException {
        float lowest = ceiling;
        for (PDAnnotation annotation : visibleWidgets(page)) {
            lowest = Math.min(lowest, annotation.getRectangle().getLowerLeftY());
        }
        return lowest;
    }

    /** {@code true} if any visible widget is no taller than the note, i.e. the page already carries a note. */
    private static boolean hasNote(PDPage page, float noteHeight) throws IOException {
        for (PDAnnotation annotation : visibleWidgets(page)) {
            // The 1-pt tolerance lets a stored rectangle that is slightly taller than the note
            // still count as a note.
            if (annotation.getRectangle().getHeight() <= noteHeight + 1f) { // the note's height, not the box's
                return true;
            }
        }
        return false;
    }

    /** The page's widget annotations whose rectangle is at least {@link #MIN_VISIBLE_SIZE} on both sides. */
    private static List<PDAnnotation> visibleWidgets(PDPage page) throws IOException {
        List<PDAnnotation> result = new ArrayList<PDAnnotation>();
        for (PDAnnotation annotation : page.getAnnotations()) {
            PDRectangle rectangle = annotation instanceof PDAnnotationWidget
                    ? annotation.getRectangle() : null;
            // Non-widgets and widgets under 2 pt on a side are ignored, so zero-size invisible
            // signature fields never push the box down.
            if (rectangle == null || rectangle.getWidth() < MIN_VISIBLE_SIZE
                    || rectangle.getHeight() < MIN_VISIBLE_SIZE) {
                continue;
            }
            result.add(annotation);
        }
        return result;
    }
}
