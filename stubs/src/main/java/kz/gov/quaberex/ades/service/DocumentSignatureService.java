/* Stand-in for the AdES library's signing/validation service of one format. */
package kz.gov.quaberex.ades.service;

import kz.gov.quaberex.ades.document.AdesDocument;
import kz.gov.quaberex.ades.exception.AdesException;
import kz.gov.quaberex.ades.parameters.AbstractSignatureParameters;
import kz.gov.quaberex.ades.validation.ValidationReport;

public interface DocumentSignatureService<P extends AbstractSignatureParameters> {

    AdesDocument sign(AdesDocument document, AbstractSignatureParameters parameters) throws AdesException;

    ValidationReport validate(AdesDocument signed) throws AdesException;

    ValidationReport validate(AdesDocument signed, AdesDocument detachedContent) throws AdesException;
}
