/* Stand-in for the AdES library's TSA client: RFC 3161 requests with a policy, sent to kalkan.tsp.url. */
package kz.gov.quaberex.ades.tsp;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.TimestampBinary;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;

public class KalkanTspSource implements TspSource {

    private static final String URL_PROPERTY = "kalkan.tsp.url";

    private final TspPolicy policy;

    public KalkanTspSource(TspPolicy policy) {
        this.policy = policy;
    }

    @Override
    public TimestampBinary getTimeStampResponse(DigestAlgorithm digestAlgorithm, byte[] digest) {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isBlank()) {
            throw new DSSException("No TSA: " + URL_PROPERTY + " is not set");
        }
        OnlineTSPSource source = new OnlineTSPSource(url);
        source.setPolicyOid(policy.getOid());
        return source.getTimeStampResponse(digestAlgorithm, digest);
    }
}
