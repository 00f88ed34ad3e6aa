/* Stand-in for the AdES library's validation checks: the steps of DSS's basic building blocks, in order. */
package kz.gov.quaberex.ades.validation;

public enum Check {
    FORMAT, SIGNING_CERTIFICATE, VALIDATION_CONTEXT, CERTIFICATE_CHAIN, CRYPTOGRAPHIC, SIGNATURE_ACCEPTANCE;

    /** The step that fails with {@code subIndication}, or {@code null} when none does. */
    public static Check forSubIndication(SubIndication subIndication) {
        if (subIndication == null) {
            return null;
        }
        switch (subIndication) {
            case FORMAT_FAILURE:
                return FORMAT;
            case NO_SIGNING_CERTIFICATE_FOUND:
            case CERT_HASH_MISMATCH:
                return SIGNING_CERTIFICATE;
            case POLICY_PROCESSING_ERROR:
            case SIGNATURE_POLICY_NOT_AVAILABLE:
                return VALIDATION_CONTEXT;
            case HASH_FAILURE:
            case SIG_CRYPTO_FAILURE:
            case SIGNED_DATA_NOT_FOUND:
                return CRYPTOGRAPHIC;
            case SIG_CONSTRAINTS_FAILURE:
            case CRYPTO_CONSTRAINTS_FAILURE:
            case CRYPTO_CONSTRAINTS_FAILURE_NO_POE:
            case TIMESTAMP_ORDER_FAILURE:
            case UNSUPPORTED:
                return SIGNATURE_ACCEPTANCE;
            case NO_POE:
                return null;
            default:
                return CERTIFICATE_CHAIN;
        }
    }
}
