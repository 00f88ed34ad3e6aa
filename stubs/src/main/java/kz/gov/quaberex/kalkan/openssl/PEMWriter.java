/* Stand-in for the Kalkan PEM writer: BouncyCastle's JcaPEMWriter. */
package kz.gov.quaberex.kalkan.openssl;

import java.io.Writer;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class PEMWriter extends JcaPEMWriter {
    public PEMWriter(Writer out) {
        super(out);
    }
}
