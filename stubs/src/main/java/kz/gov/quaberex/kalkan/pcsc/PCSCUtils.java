/*
 * Stand-in for the Kalkan PC/SC card reader. This machine has no reader: the cards are the files
 * <Storage name>/<terminal name>.p12 under the folder named by the system property pcsc.cards.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.gov.quaberex.kalkan.Storage;

public final class PCSCUtils {
    public static final String CARDS_PROPERTY = "pcsc.cards";
    private static final String CARD_EXT = ".p12";

    private PCSCUtils() {
    }

    public static List<Smartcard> loadSlotList() {
        List<Smartcard> cards = new ArrayList<>();
        String root = System.getProperty(CARDS_PROPERTY);
        File[] types = root == null ? null : new File(root).listFiles(File::isDirectory);
        if (types == null) return cards;
        Arrays.sort(types);
        for (File type : types) {
            File[] files = type.listFiles((d, n) -> n.endsWith(CARD_EXT));
            if (files == null) continue;
            Arrays.sort(files);
            for (File f : files) {
                String n = f.getName();
                cards.add(new Smartcard(type.getName(), n.substring(0, n.length() - CARD_EXT.length())));
            }
        }
        return cards;
    }

    /** The file holding the card of the given type in the given terminal. */
    public static File cardFile(Storage storage, String terminalName) {
        return new File(new File(System.getProperty(CARDS_PROPERTY, "."), storage.getName()), terminalName + CARD_EXT);
    }
}
