/* Stand-in for the AdES library's error codes: the reasons an AdesException is thrown. */
package kz.gov.quaberex.ades.exception;

public enum AdesErrorCode {
    UNSUPPORTED_OPERATION,
    CHAIN_BUILD_FAILED,
    OCSP_FAILED,
    SIGNING_FAILED,
    TSP_FAILED,
    VALIDATION_FAILED,
    INVALID_DOCUMENT,
    KEY_ACCESS_FAILED
}
