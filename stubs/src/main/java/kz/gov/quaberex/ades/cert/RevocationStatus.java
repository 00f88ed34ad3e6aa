/* Stand-in for the AdES library's revocation status of a certificate. */
package kz.gov.quaberex.ades.cert;

public enum RevocationStatus {
    GOOD,
    REVOKED,
    UNKNOWN
}
