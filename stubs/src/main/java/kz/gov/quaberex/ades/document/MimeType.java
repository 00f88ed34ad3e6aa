/* Stand-in for the AdES library's document types, mapped onto DSS's MimeType. */
package kz.gov.quaberex.ades.document;

import eu.europa.esig.dss.enumerations.MimeTypeEnum;

public enum MimeType {

    BINARY(MimeTypeEnum.BINARY),
    XML(MimeTypeEnum.XML),
    PDF(MimeTypeEnum.PDF);

    private final MimeTypeEnum dss;

    MimeType(MimeTypeEnum dss) {
        this.dss = dss;
    }

    public eu.europa.esig.dss.enumerations.MimeType toDss() {
        return dss;
    }
}
