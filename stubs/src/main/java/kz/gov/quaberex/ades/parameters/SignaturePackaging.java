/* Stand-in for the AdES library's signature packagings. */
package kz.gov.quaberex.ades.parameters;

public enum SignaturePackaging {

    ENVELOPING, ENVELOPED, DETACHED
}
