/* Stand-in for the AdES library's baseline levels, weakest first. */
package kz.gov.quaberex.ades.parameters;

public enum SignatureLevel {

    B, T, LT, LTA;

    public boolean isAtLeast(SignatureLevel other) {
        return compareTo(other) >= 0;
    }
}
