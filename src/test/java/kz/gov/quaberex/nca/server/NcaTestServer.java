package kz.gov.quaberex.nca.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

/** The NCA stand-in server in a temporary folder on a free loopback port; PKCS12 files go to its out/ folder. */
public final class NcaTestServer implements AutoCloseable {

    public final NcaServer server;
    public final Path dir;

    private NcaTestServer(NcaServer server) {
        this.server = server;
        this.dir = server.getDir();
    }

    /**
     * Each start makes a new temp folder, and port 0 lets the system pick a free port. out/ must
     * exist before issue writes into it.
     */
    public static NcaTestServer start() throws Exception {
        Path dir = Files.createTempDirectory("nca");
        Files.createDirectories(dir.resolve("out"));
        return new NcaTestServer(NcaServer.start(dir, 0));
    }

    /** Points kalkan.cacerts at the CA folder and kalkan.tsp.url at the TSA. */
    public NcaTestServer useAsDefaults() {
        // These are JVM-wide properties, and close does not clear them.
        System.setProperty("kalkan.cacerts", dir.toString());
        System.setProperty("kalkan.tsp.url", server.url("/tsp"));
        return this;
    }

    /** Issues out/<name>.p12 for CN=<name>; with {@code withUrls} false its certificate has no AIA and no CRL DP. */
    public Path issue(String name, String password, boolean withUrls) throws Exception {
        Path p12 = dir.resolve("out").resolve(name + ".p12");
        server.issue("CN=" + name + ", C=KZ", password.toCharArray(), p12, withUrls);
        return p12;
    }

    public void revoke(X509Certificate cert, int crlReason) throws Exception {
        // The revocation is keyed by serial number alone.
        NcaServer.revoke(dir, cert.getSerialNumber(), crlReason);
    }

    @Override
    public void close() {
        server.stop();
    }
}
