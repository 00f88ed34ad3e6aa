/* Stand-in for the AdES library's validation status: DSS's indication in three states. */
package kz.gov.quaberex.ades.validation;

public enum ValidationStatus {
    VALID, INVALID, INDETERMINATE
}
