/* Stand-in for the AdES library's checked exception: an error code, a message and a cause. */
package kz.gov.quaberex.ades.exception;

public class AdesException extends Exception {

    private final AdesErrorCode code;

    public AdesException(AdesErrorCode code, String message) {
        this(code, message, null);
    }

    public AdesException(AdesErrorCode code, String message, Throwable cause) {
        super(message != null ? message : code.name(), cause);
        this.code = code;
    }

    public AdesErrorCode getCode() {
        return code;
    }
}
