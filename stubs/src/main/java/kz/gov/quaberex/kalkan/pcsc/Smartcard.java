/* Stand-in for the Kalkan card reader's card: its storage type and the terminal holding it. */
package kz.gov.quaberex.kalkan.pcsc;

public class Smartcard {
    private final String type;
    private final String terminalName;

    public Smartcard(String type, String terminalName) {
        this.type = type;
        this.terminalName = terminalName;
    }

    /** The storage name (Storage.getName()) of the card. */
    public String getType() {
        return type;
    }

    public String getTerminalName() {
        return terminalName;
    }
}
