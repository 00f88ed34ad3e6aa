/* Stand-in for the AdES library's XAdES parameters. */
package kz.gov.quaberex.ades.parameters;

public class XadesSignatureParameters extends AbstractSignatureParameters {
}
