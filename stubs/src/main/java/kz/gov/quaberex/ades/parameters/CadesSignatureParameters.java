/* Stand-in for the AdES library's CAdES parameters. */
package kz.gov.quaberex.ades.parameters;

public class CadesSignatureParameters extends AbstractSignatureParameters {
}
