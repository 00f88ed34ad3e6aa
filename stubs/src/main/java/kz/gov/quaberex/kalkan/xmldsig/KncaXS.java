/* Stand-in for the Kalkan XML security loader: initialises Apache Santuario. */
package kz.gov.quaberex.kalkan.xmldsig;

public final class KncaXS {
    private KncaXS() {
    }

    public static void loadXMLSecurity() {
        org.apache.xml.security.Init.init();
    }
}
