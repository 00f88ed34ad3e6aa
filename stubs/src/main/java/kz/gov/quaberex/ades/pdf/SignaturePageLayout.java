/* Stand-in for the AdES library's signature page helper: appends a blank page for the stamps. */
package kz.gov.quaberex.ades.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import kz.gov.quaberex.ades.exception.AdesErrorCode;
import kz.gov.quaberex.ades.exception.AdesException;

public final class SignaturePageLayout {

    private SignaturePageLayout() {
    }

    /** {@code pdf} with one blank page of the last page's size appended. */
    public static byte[] appendSignaturePage(byte[] pdf) throws AdesException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDRectangle last = document.getPage(document.getNumberOfPages() - 1).getMediaBox();
            document.addPage(new PDPage(new PDRectangle(last.getWidth(), last.getHeight())));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            throw new AdesException(AdesErrorCode.INVALID_DOCUMENT, e.getMessage(), e);
        }
    }
}
