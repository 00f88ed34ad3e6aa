/* Stand-in for the Kalkan X.509 utilities: names, RDNs, certificate and CRL loading, through BouncyCastle. */
package kz.gov.quaberex.provider.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

import kz.gov.quaberex.kalkan.asn1.x509.X509Name;

public final class X509Util {
    private static final int TIMEOUT_MILLIS = 15000;

    private X509Util() {
    }

    public static X509Name getSubjectDN(X509Certificate cert) {
        return new X509Name(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()));
    }

    public static X509Name getIssuerDN(X509Certificate cert) {
        return new X509Name(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()));
    }

    /** The value of the index-th RDN of the given type, or null. */
    public static String getRdn(X509Name name, ASN1ObjectIdentifier oid, int index) {
        RDN[] rdns = name.toX500Name().getRDNs(oid);
        if (index < 0 || index >= rdns.length) return null;
        ASN1Encodable value = rdns[index].getFirst().getValue();
        return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
    }

    /** Reads a certificate file, DER or PEM. */
    public static X509Certificate loadX509Certificate(String path, Provider provider)
            throws IOException, CertificateException {
        byte[] data = Files.readAllBytes(Paths.get(path));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", provider)
                .generateCertificate(new ByteArrayInputStream(data));
        if (cert == null) throw new CertificateException("No certificate in " + path);
        return cert;
    }

    /** The URLs of the certificate's CRL distribution points (of its freshest-CRL extension when delta). */
    public static List<URL> getCrlURLs(X509Certificate cert, boolean delta) throws IOException {
        List<URL> urls = new ArrayList<>();
        byte[] ext = cert.getExtensionValue((delta ? Extension.freshestCRL : Extension.cRLDistributionPoints).getId());
        if (ext == null) return urls;
        for (DistributionPoint dp : CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext))
                .getDistributionPoints()) {
            DistributionPointName dpn = dp.getDistributionPoint();
            if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME) continue;
            for (GeneralName gn : GeneralNames.getInstance(dpn.getName()).getNames()) {
                if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    urls.add(new URL(((ASN1String) gn.getName()).getString()));
                }
            }
        }
        return urls;
    }

    /** Fetches and parses the CRL at the URL. */
    public static X509CRL loadX509CRL(URL url, Provider provider) throws IOException, GeneralSecurityException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = connection.getInputStream()) {
            X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509", provider).generateCRL(in);
            if (crl == null) throw new CRLException("No CRL at " + url);
            return crl;
        }
    }
}
