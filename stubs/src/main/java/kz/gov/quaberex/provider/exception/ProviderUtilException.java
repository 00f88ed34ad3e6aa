/* Stand-in for the Kalkan provider utilities' exception: a code and the tries left (-1: unknown). */
package kz.gov.quaberex.provider.exception;

public class ProviderUtilException extends Exception {
    private final ProviderUtilExceptionCode code;
    private final int tryCount;

    public ProviderUtilException(ProviderUtilExceptionCode code, String message, int tryCount, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.tryCount = tryCount;
    }

    public ProviderUtilExceptionCode getCode() {
        return code;
    }

    public int getTryCount() {
        return tryCount;
    }
}
