/* Stand-in for the AdES library's common signing parameters: the signer, the level and the packaging. */
package kz.gov.quaberex.ades.parameters;

import kz.gov.quaberex.ades.token.SigningCredential;

public abstract class AbstractSignatureParameters {

    private SigningCredential credential;
    private SignatureLevel level = SignatureLevel.B;
    private SignaturePackaging packaging;

    public SigningCredential getCredential() {
        return credential;
    }

    public void setCredential(SigningCredential credential) {
        this.credential = credential;
    }

    public SignatureLevel getLevel() {
        return level;
    }

    public void setLevel(SignatureLevel level) {
        this.level = level;
    }

    public SignaturePackaging getPackaging() {
        return packaging;
    }

    public void setPackaging(SignaturePackaging packaging) {
        this.packaging = packaging;
    }
}
