/* Stand-in for the Kalkan provider's storage types: PKCS12 and JKS files and one token type. */
package kz.gov.quaberex.kalkan;

public enum Storage {
    PKCS12("PKCS12", false),
    JKS("JKS", false),
    KAZTOKEN("KAZTOKEN", true);

    private final String name;
    private final boolean token;

    Storage(String name, boolean token) {
        this.name = name;
        this.token = token;
    }

    /** The storage's name, as the card reader reports a token of this type. */
    public String getName() {
        return name;
    }

    public boolean isToken() {
        return token;
    }
}
