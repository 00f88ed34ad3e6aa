/* Stand-in for the AdES library's time-stamp source: a DSS TSPSource. */
package kz.gov.quaberex.ades.tsp;

import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

public interface TspSource extends TSPSource {
}
