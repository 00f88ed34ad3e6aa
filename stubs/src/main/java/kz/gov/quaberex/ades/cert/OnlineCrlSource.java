/* Stand-in for the AdES library's online CRL client: hands on to DSS's OnlineCRLSource. */
package kz.gov.quaberex.ades.cert;

import eu.europa.esig.dss.service.crl.OnlineCRLSource;

public class OnlineCrlSource {

    private final OnlineCRLSource source = new OnlineCRLSource();

    public OnlineCrlSource(String providerName) {
        // DSS does the requests and the parsing; the provider is not needed for them
    }

    OnlineCRLSource toDss() {
        return source;
    }
}
