/* Stand-in for the AdES library's validation report: every signature and document timestamp of a document. */
package kz.gov.quaberex.ades.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationReport {

    final List<SignatureReport> signatureReports = new ArrayList<>();
    ValidationStatus status;

    ValidationReport() {
    }

    /** One report per signature and per document timestamp. */
    public List<SignatureReport> getSignatureReports() {
        return signatureReports;
    }

    public ValidationStatus getStatus() {
        return status;
    }
}
