/*
 * Ties each signature format to a message key and a MIME type, lists the packagings each format
 * allows, builds the signed file's name, and guesses a file's format from its extension alone.
 */
package kz.gov.quaberex.api.layer.fx.ades;

import java.io.File;
import java.util.Locale;

import kz.gov.quaberex.ades.document.MimeType;
import kz.gov.quaberex.ades.parameters.SignaturePackaging;

/** The kind of signature a signing session produces. */
public enum AdesFormat {

    CADES("ades.format.cades", MimeType.BINARY),
    XADES("ades.format.xades", MimeType.XML),
    PADES("ades.format.pades", MimeType.PDF);

    private final String i18nKey;
    private final MimeType mimeType;

    AdesFormat(String i18nKey, MimeType mimeType) {
        this.i18nKey = i18nKey;
        this.mimeType = mimeType;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    /** The packagings applicable to the format. */
    public SignaturePackaging[] getPackagings() {
        // PADES falls to the default branch, so it offers only DETACHED; each call returns a new
        // array.
        switch (this) {
            case CADES:
                return new SignaturePackaging[] {
                        SignaturePackaging.ENVELOPING, SignaturePackaging.DETACHED };
            case XADES:
                return new SignaturePackaging[] {
                        SignaturePackaging.ENVELOPED, SignaturePackaging.ENVELOPING };
            default:
                return new SignaturePackaging[] { SignaturePackaging.DETACHED };
        }
    }

    /** The output file name for {@code inputName} signed with {@code packaging}. */
    public String outputName(String inputName, SignaturePackaging packaging) {
        switch (this) {
            case CADES:
                // CAdES keeps the whole input name: "a.pdf" detached gives "a.pdf.p7s", any other
                // packaging gives "a.pdf.p7m".
                return inputName + (packaging == SignaturePackaging.DETACHED ? ".p7s" : ".p7m");
            case XADES:
                // Drops only the last extension: "report.v2.xml" gives "report.v2-signed.xml".
                return stripExtension(inputName) + "-signed.xml";
            default:
                return stripExtension(inputName) + "-signed.pdf";
        }
    }

    /** The format a document is in, judged by its extension alone. */
    public static AdesFormat detect(File file) {
        // Lower-cased with Locale.ROOT so "SCAN.PDF" matches too.
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".pdf")) {
            return PADES;
        }
        if (name.endsWith(".xml") || name.endsWith(".xsig") || name.endsWith(".xades")) {
            return XADES;
        }
        if (name.endsWith(".p7s") || name.endsWith(".p7m") || name.endsWith(".p7b")
                || name.endsWith(".cms") || name.endsWith(".cades") || name.endsWith(".der")
                || name.endsWith(".sig")) {
            return CADES;
        }
        // An unrecognised extension, or none at all, yields null, which callers must handle.
        return null;
    }

    public static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".xml" whole; a name with no dot is returned
        // unchanged.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
