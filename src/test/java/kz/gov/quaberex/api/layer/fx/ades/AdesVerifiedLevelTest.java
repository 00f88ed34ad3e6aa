/*
 * Pins the rules by which AdesUtil.verifiedLevel turns a validation report into the signature
 * level it proves, or null when it proves none. ReportFixture builds signature reports from a
 * validation status, a sub-indication, the detected level and the timestamps found. Each test
 * checks one rule against them: the evidence each level needs, the sub-indications that block
 * every level, what document timestamps add, and the minimum taken over a document's signatures.
 */
package kz.gov.quaberex.api.layer.fx.ades;

import static kz.gov.quaberex.ades.parameters.SignatureLevel.B;
import static kz.gov.quaberex.ades.parameters.SignatureLevel.LT;
import static kz.gov.quaberex.ades.parameters.SignatureLevel.LTA;
import static kz.gov.quaberex.ades.parameters.SignatureLevel.T;
import static kz.gov.quaberex.ades.validation.ReportFixture.documentTimestamp;
import static kz.gov.quaberex.ades.validation.ReportFixture.report;
import static kz.gov.quaberex.ades.validation.ReportFixture.signature;
import static kz.gov.quaberex.ades.validation.ReportFixture.timestamp;
import static kz.gov.quaberex.ades.validation.ValidationStatus.INDETERMINATE;
import static kz.gov.quaberex.ades.validation.ValidationStatus.INVALID;
import static kz.gov.quaberex.ades.validation.ValidationStatus.VALID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kz.gov.quaberex.ades.parameters.SignatureLevel;
import kz.gov.quaberex.ades.validation.SignatureReport;
import kz.gov.quaberex.ades.validation.SubIndication;
import kz.gov.quaberex.ades.validation.TimestampReport;

/** The level rules of AdesUtil the validation window shows. */
class AdesVerifiedLevelTest {

    /**
     * Shared fixtures: a signature timestamp and an archive timestamp, each built once with the
     * boolean argument true and once with it false; the assertions treat the false ones as
     * evidence that does not count.
     */
    private static final TimestampReport TS_OK = timestamp(TimestampReport.Type.SIGNATURE, true);
    private static final TimestampReport TS_BAD = timestamp(TimestampReport.Type.SIGNATURE, false);
    private static final TimestampReport ARCHIVE_OK = timestamp(TimestampReport.Type.ARCHIVE, true);
    private static final TimestampReport ARCHIVE_BAD = timestamp(TimestampReport.Type.ARCHIVE, false);

    /**
     * A VALID signature with no sub-indication at the given detected level; the level it is
     * credited with still depends on the timestamps passed.
     */
    private static SignatureReport valid(SignatureLevel detected, TimestampReport... timestamps) {
        return signature(VALID, null, detected, timestamps);
    }

    @Test
    void eachLevelIsReachedOnlyWithItsEvidence() {
        // The detected level is only a ceiling: T with TS_BAD falls back to B, and LTA with
        // ARCHIVE_BAD falls back to LT, so each step up needs its own valid timestamp.
        assertEquals(B, AdesUtil.verifiedLevel(valid(B)));
        assertEquals(T, AdesUtil.verifiedLevel(valid(T, TS_OK)));
        assertEquals(B, AdesUtil.verifiedLevel(valid(T, TS_BAD)));
        assertEquals(LT, AdesUtil.verifiedLevel(valid(LT, TS_OK)));
        assertEquals(LTA, AdesUtil.verifiedLevel(valid(LTA, TS_OK, ARCHIVE_OK)));
        assertEquals(LT, AdesUtil.verifiedLevel(valid(LTA, TS_OK, ARCHIVE_BAD)));
        // LT and LTA need a VALID signature; a valid timestamp proves T
        assertEquals(T, AdesUtil.verifiedLevel(
                signature(INDETERMINATE, SubIndication.TRY_LATER, LTA, TS_OK, ARCHIVE_OK)));
        // An INVALID status gives null even with every timestamp valid, and so does a null report;
        // the cast picks the SignatureReport overload.
        assertNull(AdesUtil.verifiedLevel(signature(INVALID, SubIndication.HASH_FAILURE, LTA, TS_OK, ARCHIVE_OK)));
        assertNull(AdesUtil.verifiedLevel((SignatureReport) null));
    }

    @Test
    void structuralAndCryptographicSubIndicationsReachNoLevel() {
        // The sub-indications under which an INDETERMINATE signature is credited with nothing at
        // all; every other one still earns T from the valid signature timestamp, but not LT.
        Set<SubIndication> none = EnumSet.of(SubIndication.FORMAT_FAILURE,
                SubIndication.NO_SIGNING_CERTIFICATE_FOUND, SubIndication.SIG_CRYPTO_FAILURE,
                SubIndication.CERT_HASH_MISMATCH, SubIndication.SIGNING_CERTIFICATE_CONSTRAINTS,
                SubIndication.OUT_OF_BOUNDS_NO_POE, SubIndication.UNSUPPORTED);
        // Walks every SubIndication constant, so a constant added to the enum is expected to yield
        // T unless it is also put in the set; the constant's name is the assertion message.
        for (SubIndication sub : SubIndication.values()) {
            assertEquals(none.contains(sub) ? null : T,
                    AdesUtil.verifiedLevel(signature(INDETERMINATE, sub, LT, TS_OK)), sub.name());
        }
    }

    @Test
    void documentTimestampsLiftLongTermSignaturesOnly() {
        // A document timestamp alone proves LTA when VALID and nothing when INDETERMINATE, both on
        // its own and wrapped in a report, where INVALID also gives null.
        assertEquals(LTA, AdesUtil.verifiedLevel(documentTimestamp(VALID)));
        assertNull(AdesUtil.verifiedLevel(documentTimestamp(INDETERMINATE)));
        assertEquals(LTA, AdesUtil.verifiedLevel(report(documentTimestamp(VALID))));
        assertNull(AdesUtil.verifiedLevel(report(documentTimestamp(INVALID))));
        // Next to a signature, a valid document timestamp lifts LT to LTA but leaves T at T, and a
        // non-valid one leaves LT unchanged.
        assertEquals(LTA, AdesUtil.verifiedLevel(report(valid(LT, TS_OK), documentTimestamp(VALID))));
        assertEquals(T, AdesUtil.verifiedLevel(report(valid(T, TS_OK), documentTimestamp(VALID))));
        assertEquals(LT, AdesUtil.verifiedLevel(report(valid(LT, TS_OK), documentTimestamp(INDETERMINATE))));
    }

    @Test
    void aDocumentHasTheWeakestLevelOfItsSignatures() {
        // The report's level is the minimum over its signatures: LTA, B and LT give B, and LT with
        // T gives T.
        assertEquals(B, AdesUtil.verifiedLevel(report(valid(LTA, TS_OK, ARCHIVE_OK), valid(B), valid(LT, TS_OK))));
        assertEquals(T, AdesUtil.verifiedLevel(report(valid(LT, TS_OK), valid(T, TS_OK))));
        // One INVALID signature makes the whole report null, and a report with no entries is null
        // as well, not some default level.
        assertNull(AdesUtil.verifiedLevel(report(valid(LTA, TS_OK, ARCHIVE_OK),
                signature(INVALID, SubIndication.SIG_CRYPTO_FAILURE, B))));
        assertNull(AdesUtil.verifiedLevel(report()));
    }
}
