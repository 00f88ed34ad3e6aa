/*
 * Stand-in for the NCA's servers: a CA (RSA) with an OCSP responder, a CRL distribution point,
 * the CA certificate and an RFC 3161 timestamp authority, on 127.0.0.1. The CA, its keys and its
 * records (issued and revoked certificates) live as files in a folder, so the command-line
 * commands (separate runs) and a running server share them:
 *   serve  <dir> <port>
 *   issue  <dir> <port> <subjectDN> <password> <out.p12> [--no-urls]
 *   revoke <dir> <certificate file | serial in hex> [CRL reason code]
 * Folder: ca.cer (the CA certificate), keys/ (CA and TSA keys, TSA certificate), issued/, revoked/.
 */
package kz.gov.quaberex.nca.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;

public final class NcaServer {

    public static final String CA_FILE = "ca.cer";

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /** Policy of the timestamps whose request names none. */
    private static final ASN1ObjectIdentifier TSA_POLICY = new ASN1ObjectIdentifier("1.2.398.3.3.2.6.1");
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path dir;
    private final Ca ca;
    private final HttpServer http;

    private NcaServer(Path dir, Ca ca, HttpServer http) {
        this.dir = dir;
        this.ca = ca;
        this.http = http;
    }

    /** Starts the server on 127.0.0.1:{@code port} (0: a free port), making the CA in {@code dir} on first start. */
    public static NcaServer start(Path dir, int port) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        NcaServer server = new NcaServer(dir, open(dir, http.getAddress().getPort()), http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public Path getDir() {
        return dir;
    }

    public X509Certificate getCaCertificate() {
        return ca.cert;
    }

    /** This server's address for {@code path}, e.g. url("/tsp"). */
    public String url(String path) {
        return baseUrl(getPort()) + path;
    }

    /** Issues a user PKCS12 to {@code out}; with {@code withUrls} its certificate names the server in AIA and CRL DP. */
    public X509Certificate issue(String subjectDN, char[] password, Path out, boolean withUrls) throws Exception {
        return issue(dir, getPort(), subjectDN, password, out, withUrls);
    }

    public static X509Certificate issue(Path dir, int port, String subjectDN, char[] password, Path out,
                                        boolean withUrls) throws Exception {
        Ca ca = open(dir, port);
        KeyPair pair = rsaKeyPair();
        X509v3CertificateBuilder builder = certificateBuilder(ca.cert, new X500Principal(subjectDN), pair.getPublic(), 365);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        if (withUrls) {
            addUrls(builder, port);
        }
        X509Certificate cert = sign(builder, ca.key);
        String name = cert.getSerialNumber().toString(16);
        Files.write(dir.resolve("issued").resolve(name + ".cer"), cert.getEncoded());

        KeyStore p12 = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        p12.load(null, null);
        p12.setKeyEntry(name, pair.getPrivate(), password, new Certificate[] {cert, ca.cert});
        try (OutputStream o = Files.newOutputStream(out)) {
            p12.store(o, password);
        }
        return cert;
    }

    /** Revokes a certificate this CA issued, now, for {@code reason} (a CRLReason code). */
    public static void revoke(Path dir, BigInteger serial, int reason) throws IOException {
        String name = serial.toString(16);
        if (!Files.exists(dir.resolve("issued").resolve(name + ".cer"))) {
            throw new IllegalArgumentException("Not issued by this CA: " + name);
        }
        Files.writeString(dir.resolve("revoked").resolve(name), System.currentTimeMillis() + " " + reason);
    }

    public static void main(String[] args) throws Exception {
        String command = args.length > 0 ? args[0] : "";
        if (command.equals("serve") && args.length == 3) {
            NcaServer server = start(Paths.get(args[1]), Integer.parseInt(args[2]));
            System.out.println("Serving " + server.url("/ocsp") + ", " + server.url("/crl") + ", "
                    + server.url("/tsp") + ", " + server.url("/" + CA_FILE));
        } else if (command.equals("issue") && (args.length == 6 || args.length == 7)) {
            X509Certificate cert = issue(Paths.get(args[1]), Integer.parseInt(args[2]), args[3],
                    args[4].toCharArray(), Paths.get(args[5]), !(args.length == 7 && args[6].equals("--no-urls")));
            System.out.println("Issued " + cert.getSerialNumber().toString(16) + " to " + args[5]);
        } else if (command.equals("revoke") && (args.length == 3 || args.length == 4)) {
            Path file = Paths.get(args[2]);
            BigInteger serial;
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    serial = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in))
                            .getSerialNumber();
                }
            } else {
                serial = new BigInteger(args[2], 16);
            }
            revoke(Paths.get(args[1]), serial, args.length == 4 ? Integer.parseInt(args[3]) : CRLReason.unspecified);
            System.out.println("Revoked " + serial.toString(16));
        } else {
            System.err.println("Usage: serve <dir> <port> | issue <dir> <port> <subjectDN> <password> <out.p12>"
                    + " [--no-urls] | revoke <dir> <certificate file | serial hex> [reason]");
            System.exit(2);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type;
            byte[] answer;
            switch (exchange.getRequestURI().getPath()) {
                case "/ocsp": type = "application/ocsp-response"; answer = ocsp(body); break;
                case "/tsp": type = "application/timestamp-reply"; answer = timestamp(body); break;
                case "/crl": type = "application/pkix-crl"; answer = crl(); break;
                case "/" + CA_FILE: type = "application/pkix-cert"; answer = ca.cert.getEncoded(); break;
                default: exchange.sendResponseHeaders(404, -1); return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(400, -1);
            } catch (IOException ignored) {
                // the answer has begun already
            }
        } finally {
            exchange.close();
        }
    }

    private byte[] ocsp(byte[] body) throws Exception {
        OCSPReq request;
        try {
            request = new OCSPReq(body);
        } catch (IOException e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        X509CertificateHolder caHolder = new JcaX509CertificateHolder(ca.cert);
        BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(ca.cert.getPublicKey(),
                digests.get(CertificateID.HASH_SHA1));
        Map<BigInteger, long[]> revoked = revoked(dir);
        Date now = new Date();
        for (Req one : request.getRequestList()) {
            CertificateID id = one.getCertID();
            long[] revocation = revoked.get(id.getSerialNumber());
            CertificateStatus status;
            if (!id.matchesIssuer(caHolder, digests) || !isIssued(dir, id.getSerialNumber())) {
                status = new UnknownStatus();
            } else if (revocation != null && revocation[1] != CRLReason.removeFromCRL) {
                status = new RevokedStatus(new Date(revocation[0]), (int) revocation[1]);
            } else {
                status = CertificateStatus.GOOD;
            }
            builder.addResponse(id, status, now, new Date(now.getTime() + DAY), null);
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(signer(ca.key), new X509CertificateHolder[] {caHolder}, now)).getEncoded();
    }

    private byte[] crl() throws Exception {
        Date now = new Date();
        X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(ca.cert, now);
        builder.setNextUpdate(new Date(now.getTime() + DAY));
        for (Map.Entry<BigInteger, long[]> entry : revoked(dir).entrySet()) {
            builder.addCRLEntry(entry.getKey(), new Date(entry.getValue()[0]), (int) entry.getValue()[1]);
        }
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(now.getTime())));
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca.cert));
        return builder.build(signer(ca.key)).getEncoded();
    }

    private byte[] timestamp(byte[] body) throws Exception {
        TimeStampRequest request = new TimeStampRequest(body);
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build(SIGNATURE_ALGORITHM, ca.tsaKey, ca.tsaCert),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), TSA_POLICY);
        tokens.addCertificates(new JcaCertStore(List.of(ca.tsaCert, ca.cert)));
        return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                .generate(request, new BigInteger(64, RANDOM), new Date()).getEncoded();
    }

    // ---------------------------------------------------------------------------------------------
    // The CA and its records

    private static final class Ca {
        final X509Certificate cert;
        final PrivateKey key;
        final X509Certificate tsaCert;
        final PrivateKey tsaKey;

        Ca(X509Certificate cert, PrivateKey key, X509Certificate tsaCert, PrivateKey tsaKey) {
            this.cert = cert;
            this.key = key;
            this.tsaCert = tsaCert;
            this.tsaKey = tsaKey;
        }
    }

    /** Loads the CA of {@code dir}, making it (CA, TSA certificate, record folders) on first use. */
    private static synchronized Ca open(Path dir, int port) throws Exception {
        Path keys = dir.resolve("keys");
        if (!Files.exists(dir.resolve(CA_FILE))) {
            Files.createDirectories(keys);
            Files.createDirectories(dir.resolve("issued"));
            Files.createDirectories(dir.resolve("revoked"));
            KeyPair caPair = rsaKeyPair();
            X500Principal caName = new X500Principal("CN=NCA RSA Root " + new BigInteger(32, RANDOM).toString(16)
                    + ", O=NCA stand-in, C=KZ");
            X509v3CertificateBuilder caBuilder = new JcaX509v3CertificateBuilder(caName, serial(),
                    new Date(System.currentTimeMillis() - HOUR), new Date(System.currentTimeMillis() + 3650 * DAY),
                    caName, caPair.getPublic());
            caBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            caBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            caBuilder.addExtension(Extension.subjectKeyIdentifier, false,
                    new JcaX509ExtensionUtils().createSubjectKeyIdentifier(caPair.getPublic()));
            X509Certificate caCert = sign(caBuilder, caPair.getPrivate());

            KeyPair tsaPair = rsaKeyPair();
            X509v3CertificateBuilder tsaBuilder = certificateBuilder(caCert,
                    new X500Principal("CN=NCA TSA, O=NCA stand-in, C=KZ"), tsaPair.getPublic(), 1825);
            tsaBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            tsaBuilder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
            addUrls(tsaBuilder, port);
            X509Certificate tsaCert = sign(tsaBuilder, caPair.getPrivate());
            Files.write(dir.resolve("issued").resolve(tsaCert.getSerialNumber().toString(16) + ".cer"), tsaCert.getEncoded());

            Files.write(keys.resolve("ca.key"), caPair.getPrivate().getEncoded());
            Files.write(keys.resolve("tsa.key"), tsaPair.getPrivate().getEncoded());
            Files.write(keys.resolve("tsa.cer"), tsaCert.getEncoded());
            Files.write(dir.resolve(CA_FILE), caCert.getEncoded());
        }
        return new Ca(readCertificate(dir.resolve(CA_FILE)), readKey(keys.resolve("ca.key")),
                readCertificate(keys.resolve("tsa.cer")), readKey(keys.resolve("tsa.key")));
    }

    private static boolean isIssued(Path dir, BigInteger serial) {
        return Files.exists(dir.resolve("issued").resolve(serial.toString(16) + ".cer"));
    }

    /** serial -> {revocation time (ms), CRL reason code} */
    private static Map<BigInteger, long[]> revoked(Path dir) throws IOException {
        Map<BigInteger, long[]> records = new HashMap<>();
        try (Stream<Path> files = Files.list(dir.resolve("revoked"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String[] fields = Files.readString(file).trim().split(" ");
                records.put(new BigInteger(file.getFileName().toString(), 16),
                        new long[] {Long.parseLong(fields[0]), Long.parseLong(fields[1])});
            }
        }
        return records;
    }

    private static String baseUrl(int port) {
        return "http://127.0.0.1:" + port;
    }

    private static void addUrls(X509v3CertificateBuilder builder, int port) throws IOException {
        String base = baseUrl(port);
        builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
                new AccessDescription(AccessDescription.id_ad_ocsp, uri(base + "/ocsp")),
                new AccessDescription(AccessDescription.id_ad_caIssuers, uri(base + "/" + CA_FILE))}));
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(uri(base + "/crl"))), null, null)}));
    }

    private static GeneralName uri(String url) {
        return new GeneralName(GeneralName.uniformResourceIdentifier, url);
    }

    private static X509v3CertificateBuilder certificateBuilder(X509Certificate issuer, X500Principal subject,
                                                               PublicKey key, int days) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial(),
                new Date(now - HOUR), new Date(now + days * DAY), subject, key);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer));
        return builder;
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(key)));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(key);
    }

    private static BigInteger serial() {
        return new BigInteger(63, RANDOM).add(BigInteger.ONE);
    }

    private static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate readCertificate(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static PrivateKey readKey(Path file) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file)));
    }
}
