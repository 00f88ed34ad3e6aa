/*
 * Builds validation reports by assigning their fields directly, so tests can hand chosen statuses,
 * sub-indications, detected levels and timestamps to code that reads reports. documentTimestamp
 * reuses signature and timestamp, and report gathers signature reports into one ValidationReport.
 */
package kz.gov.quaberex.ades.validation;

import kz.gov.quaberex.ades.parameters.SignatureLevel;

/** Validation reports put together by hand, for the rules the window derives from them. */
public final class ReportFixture {

    private ReportFixture() {
    }

    public static SignatureReport signature(ValidationStatus status, SubIndication sub, SignatureLevel detected,
            TimestampReport... timestamps) {
        SignatureReport report = new SignatureReport();
        report.status = status;
        report.subIndication = sub;
        report.detectedLevel = detected;
        // With no timestamps passed, timestampReports keeps whatever the new report starts with.
        for (TimestampReport timestamp : timestamps) {
            report.timestampReports.add(timestamp);
        }
        return report;
    }

    public static SignatureReport documentTimestamp(ValidationStatus status) {
        // The single DOCUMENT timestamp is valid exactly when status is VALID; the sub-indication
        // and detected level stay null.
        SignatureReport report = signature(status, null, null, timestamp(TimestampReport.Type.DOCUMENT,
                status == ValidationStatus.VALID));
        report.documentTimestamp = true;
        return report;
    }

    public static TimestampReport timestamp(TimestampReport.Type type, boolean valid) {
        TimestampReport timestamp = new TimestampReport();
        timestamp.type = type;
        timestamp.valid = valid;
        return timestamp;
    }

    public static ValidationReport report(SignatureReport... signatures) {
        ValidationReport report = new ValidationReport();
        for (SignatureReport signature : signatures) {
            report.signatureReports.add(signature);
        }
        return report;
    }
}
