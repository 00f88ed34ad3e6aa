/* Stand-in for the AdES library's PAdES parameters: signature dictionary fields and the visible stamp. */
package kz.gov.quaberex.ades.parameters;

import eu.europa.esig.dss.pades.SignatureImageParameters;

public class PadesSignatureParameters extends AbstractSignatureParameters {

    private String reason;
    private String signerName;
    private SignatureImageParameters visibleSignatureTemplate;
    private int visibleSignaturePage;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public SignatureImageParameters getVisibleSignatureTemplate() {
        return visibleSignatureTemplate;
    }

    /** The stamp built by {@link kz.gov.quaberex.ades.pdf.PdfVisibleSignatureBuilder#build}. */
    public void setVisibleSignatureTemplate(SignatureImageParameters template) {
        this.visibleSignatureTemplate = template;
    }

    public int getVisibleSignaturePage() {
        return visibleSignaturePage;
    }

    /** The 0-based page the stamp goes on. */
    public void setVisibleSignaturePage(int page) {
        this.visibleSignaturePage = page;
    }
}
