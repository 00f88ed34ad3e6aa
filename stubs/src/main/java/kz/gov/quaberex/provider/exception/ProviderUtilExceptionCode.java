/* Stand-in for the Kalkan provider utilities' error codes. */
package kz.gov.quaberex.provider.exception;

public enum ProviderUtilExceptionCode {
    WRONG_KEYSTORE_PASSWORD,
    ISSUER_CERT_NOT_FOUND,
    CERTPATH_BUILDING_FAILURE
}
