package kz.gov.quaberex.api.layer.fx.ades;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.scene.control.TableRow;

import kz.gov.quaberex.ades.cert.CertificateVerifier;
import kz.gov.quaberex.ades.cert.OnlineCrlSource;
import kz.gov.quaberex.ades.cert.OnlineOcspSource;
import kz.gov.quaberex.ades.cert.StaticTrustedCertificateSource;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.parameters.SignatureLevel;
import kz.gov.quaberex.ades.validation.CheckResult;
import kz.gov.quaberex.ades.validation.SignatureReport;
import kz.gov.quaberex.ades.validation.SubIndication;
import kz.gov.quaberex.ades.validation.TimestampReport;
import kz.gov.quaberex.ades.validation.ValidationReport;
import kz.gov.quaberex.ades.validation.ValidationStatus;
import kz.gov.quaberex.kalkan.asn1.x509.X509Name;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;
import kz.gov.quaberex.provider.utils.X509Util;

/** Pure helpers shared by the FX signing and verification dialogs. */
public final class AdesUtil {

    /** The message bundle. */
    private static final String MESSAGES_BUNDLE = "i18n/messages";

    /** Shared glyphs. */
    public static final String LEVEL_NONE = "—";
    public static final String ICON_VALID = "✓";
    public static final String ICON_INVALID = "✗";
    public static final String ICON_WARN = "⚠";
    public static final String ICON_SKIPPED = "—";

    /** Shared status / accent colours, written as {@code #rrggbb} for CSS inline styles. */
    public static final String COLOR_VALID = "#1e7d32";
    public static final String COLOR_INVALID = "#c62828";
    public static final String COLOR_WARN = "#b26a00";
    public static final String COLOR_MUTED = "#6c757d";

    /** Row-tint fills (softer than the status colours, for full-row backgrounds). */
    public static final String TINT_OK = "#d8f0d8";     // green
    public static final String TINT_ERROR = "#f7d6d6";  // red
    public static final String TINT_WARN = "#fdeec2";   // amber

    private AdesUtil() {
    }

    /**
     * A {@link CertificateVerifier} over the
     * {@link kz.gov.quaberex.provider.utils.KeyStoreUtil#getDefaultCACerts()} certificates,
     * plus online CRL/OCSP when {@code online}. Self-signed certificates become the
     * trust anchors; the rest are passed as adjunct certificates.
     */
    public static CertificateVerifier buildVerifier(String providerName, boolean online) {
        List<X509Certificate> certificates = KeyStoreUtil.getDefaultCACerts();
        List<X509Certificate> roots = new ArrayList<X509Certificate>();
        List<X509Certificate> intermediates = new ArrayList<X509Certificate>();
        for (X509Certificate certificate : certificates) {
            // Roots are decided by name equality alone: a certificate whose subject equals its
            // issuer becomes a trust anchor.
            if (certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                roots.add(certificate);
            } else {
                intermediates.add(certificate);
            }
        }
        CertificateVerifier.Builder builder = CertificateVerifier.builder(providerName)
                .trustedCertificateSource(new StaticTrustedCertificateSource(roots))
                .adjunctCertificates(intermediates)
                .revocationEnabled(true);
        if (online) {
            builder.ocspSource(new OnlineOcspSource(providerName))
                    .crlSource(new OnlineCrlSource(providerName));
        }
        return builder.build();
    }

    /**
     * The level a single signature has verifiably reached. B by default, T with a
     * valid signature timestamp; when the signature is valid and the detected level
     * is at least LT, the detected level is used, but LTA only with a valid archive
     * timestamp (else LT). A document timestamp reaches LTA when valid.
     *
     * @return the reached level, or {@code null} if {@code signature} is {@code null},
     *         invalid, or set aside for a structural or cryptographic failure
     */
    public static SignatureLevel verifiedLevel(SignatureReport signature) {
        // INDETERMINATE is not rejected here. It can still reach a level below.
        if (signature == null || signature.getStatus() == ValidationStatus.INVALID) { // failed verification reaches no level
            return null;
        }
        if (signature.isDocumentTimestamp()) {
            return signature.getStatus() == ValidationStatus.VALID ? SignatureLevel.LTA : null;
        }
        // These sub-indications mean no level is reached at all.
        SubIndication reason = signature.getSubIndication();
        if (reason == SubIndication.FORMAT_FAILURE
                || reason == SubIndication.NO_SIGNING_CERTIFICATE_FOUND
                || reason == SubIndication.SIG_CRYPTO_FAILURE
                || reason == SubIndication.CERT_HASH_MISMATCH
                || reason == SubIndication.SIGNING_CERTIFICATE_CONSTRAINTS
                || reason == SubIndication.OUT_OF_BOUNDS_NO_POE
                || reason == SubIndication.UNSUPPORTED) {
            return null;
        }

        SignatureLevel earned = SignatureLevel.B;
        if (hasValidTimestamp(signature, TimestampReport.Type.SIGNATURE)) {
            earned = SignatureLevel.T;
        }
        SignatureLevel detected = signature.getDetectedLevel();
        // Only a VALID signature may take the detected LT/LTA. An INDETERMINATE one stops at B or
        // T, and a detected level below LT is ignored in favour of the timestamp check.
        if (signature.getStatus() == ValidationStatus.VALID
            && detected != null && detected.isAtLeast(SignatureLevel.LT)) {
            // A detected LTA without a valid archive timestamp counts only as LT.
            earned = detected == SignatureLevel.LTA
                    && !hasValidTimestamp(signature, TimestampReport.Type.ARCHIVE)
                    ? SignatureLevel.LT : detected;
        }

        return earned;
    }

    /** {@code true} when {@code signature} carries a valid timestamp of {@code type}. */
    public static boolean hasValidTimestamp(SignatureReport signature, TimestampReport.Type type) {
        if (signature == null) {
            return false;
        }
        for (TimestampReport token : signature.getTimestampReports()) {
            if (token.getType() == type && token.isValid()) {
                return true;
            }
        }
        return false;
    }

    /** The timestamp reports of {@code signature} of the given {@code type}. */
    public static List<TimestampReport> timestamps(SignatureReport signature, TimestampReport.Type type) {
        List<TimestampReport> result = new ArrayList<TimestampReport>();
        for (TimestampReport token : signature.getTimestampReports()) {
            if (token.getType() == type) {
                result.add(token);
            }
        }
        return result;
    }

    /**
     * The weakest level reached by the signatures of {@code report}. Document
     * timestamps are not counted as signatures; a valid one lifts a result of at
     * least LT to LTA, and with only document timestamps present the result is LTA
     * if any of them is valid.
     *
     * @param report the validation report, may be {@code null}
     * @return the weakest reached level, or {@code null} if {@code report} is {@code null},
     *         holds no signatures, or some signature reached no level
     */
    public static SignatureLevel verifiedLevel(ValidationReport report) {
        if (report == null || report.getSignatureReports().isEmpty()) {
            return null;
        }
        SignatureLevel weakest = null;
        boolean anySigner = false;
        boolean documentTimestampValid = false;
        for (SignatureReport signature : report.getSignatureReports()) {
            if (signature.isDocumentTimestamp()) {
                // Any valid document timestamp sets the flag, and a later invalid one does not
                // clear it.
                documentTimestampValid |= signature.getStatus() == ValidationStatus.VALID;
                continue;
            }
            anySigner = true;
            SignatureLevel level = verifiedLevel(signature);
            if (level == null) {
                // A single signature that reached no level voids the whole result, even when the
                // others are fine.
                return null;
            }
            // isAtLeast(level) is true when level is no stronger, so the lowest level wins. For
            // example, B, LT, T gives B.
            if (weakest == null || weakest.isAtLeast(level)) {
                weakest = level;
            }
        }
        if (!anySigner) {
            return documentTimestampValid ? SignatureLevel.LTA : null;
        }
        // A valid document timestamp only lifts a result of LT or LTA. A weakest level of B or T
        // is returned unchanged.
        if (documentTimestampValid && weakest != null && weakest.isAtLeast(SignatureLevel.LT)) {
            return SignatureLevel.LTA;
        }
        return weakest;
    }

    /** Display text of {@code level}, or {@value #LEVEL_NONE} for {@code null}. */
    public static String levelText(SignatureLevel level) {
        return level == null ? LEVEL_NONE : level.name();
    }

    /** The glyph for a validation status, or an empty string for an unknown one. */
    public static String statusIcon(ValidationStatus status) {
        if (status == ValidationStatus.VALID) return ICON_VALID;
        if (status == ValidationStatus.INVALID) return ICON_INVALID;
        // null and any other status get an empty glyph, but a muted colour in statusColor.
        return status == ValidationStatus.INDETERMINATE ? ICON_WARN : "";
    }

    /** The colour accompanying {@link #statusIcon(ValidationStatus)}. */
    public static String statusColor(ValidationStatus status) {
        if (status == ValidationStatus.VALID) return COLOR_VALID;
        if (status == ValidationStatus.INVALID) return COLOR_INVALID;
        return status == ValidationStatus.INDETERMINATE ? COLOR_WARN : COLOR_MUTED;
    }

    /** The pass / fail / not-assessed glyph for a check outcome. */
    public static String outcomeIcon(CheckResult.Outcome outcome) {
        if (outcome == CheckResult.Outcome.PASSED) return ICON_VALID;
        if (outcome == CheckResult.Outcome.FAILED) return ICON_INVALID;
        return ICON_SKIPPED;
    }

    /** The colour accompanying {@link #outcomeIcon(CheckResult.Outcome)}. */
    public static String outcomeColor(CheckResult.Outcome outcome) {
        if (outcome == CheckResult.Outcome.PASSED) return COLOR_VALID;
        if (outcome == CheckResult.Outcome.FAILED) return COLOR_INVALID;
        return COLOR_MUTED;
    }

    /**
     * Applies a muted row tint ({@code tint}, a CSS colour or {@code null} to
     * clear) through {@code -fx-background}, darkened when the row is selected so
     * the selection still reads. {@link #bindRowTint} keeps the darkening in sync
     * across selection changes.
     */
    public static void tintRow(TableRow<?> row, String tint) {
        if (tint == null) {
            // An empty style removes the inline override, so the stylesheet's own row and
            // selection colours apply again.
            row.setStyle(""); // drop the inline override, back to the stylesheet rules
        } else if (row.isSelected()) {
            // derive(..., -35%) darkens the tint, so a selected row stays distinguishable while
            // still showing its status colour.
            row.setStyle("-fx-background: derive(" + tint + ", -35%);");
        } else {
            row.setStyle("-fx-background: " + tint + ";");
        }
    }

    /** Keeps a row's muted status tint (from {@code tint}) correct as its selection changes. */
    public static void bindRowTint(TableRow<?> row, Supplier<String> tint) {
        // The tint is only reapplied on selection changes. When the row's item changes, tintRow
        // must be called again. The supplier is read at each change.
        row.selectedProperty().addListener((obs, old, selected) -> tintRow(row, tint.get()));
    }

    /** The subject common name ({@code CN}) of {@code certificate}, or the full subject if absent. */
    public static String commonName(X509Certificate certificate) {
        if (certificate == null) {
            return "";
        }
        String cn = X509Util.getRdn(X509Util.getSubjectDN(certificate), X509Name.CN, 0);
        // Without a CN, the subject is shown in its RFC 2253 string form.
        return cn != null ? cn : certificate.getSubjectX500Principal().getName();
    }

    /**
     * A readable message for a failure. For an {@link AdesException} this is
     * {@code code: message}, or the code alone without a message; otherwise the
     * exception's message, or its simple class name without one.
     */
    public static String errorMessage(Exception e) {
        if (e instanceof AdesException) {
            AdesException ades = (AdesException) e;
            String message = ades.getMessage();
            return message != null && !message.isEmpty()
                    ? ades.getCode() + ": " + message : String.valueOf(ades.getCode());
        }
        String message = e.getMessage();
        return message != null && !message.isEmpty() ? message : e.getClass().getSimpleName();
    }

    /** {@code name} in {@code directory}, or the first free sibling ({@code name(1).ext}, ...). */
    public static File uniqueFile(File directory, String name) {
        File file = new File(directory, name);
        if (!file.exists()) {
            return file;
        }
        String stem = AdesFormat.stripExtension(name);
        // The extension keeps its dot, or is empty when stripExtension removed nothing.
        String extension = name.substring(stem.length());
        // report.pdf becomes report(1).pdf, then report(2).pdf, and so on up to 999, after which a
        // millisecond suffix is used. A name without a dot, such as README, becomes README(1).
        for (int i = 1; i < 1000; i++) {
            file = new File(directory, stem + "(" + i + ")" + extension);
            if (!file.exists()) {
                return file;
            }
        }
        return new File(directory, stem + "-" + System.currentTimeMillis() + extension);
    }

    /** Human-readable byte count. */
    public static String humanSize(long bytes) {
        // 1023 gives "1023 B", 1536 gives "1.5 KB", and 1048576 gives "1.0 MB". Locale.ROOT keeps
        // the decimal point a dot.
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024) {
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Resolves {@code key} against the app message bundle in {@code locale}.
     * The key itself is the fallback, so a missing entry is visible rather than fatal.
     */
    public static String localise(Locale locale, String key) {
        ResourceBundle bundle = ResourceBundle.getBundle(MESSAGES_BUNDLE, locale);
        // containsKey also searches parent bundles. getBundle still throws
        // MissingResourceException if the bundle itself is absent.
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
