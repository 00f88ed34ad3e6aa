/* Stand-in for the AdES library's check result: one step of DSS's basic building blocks and its outcome. */
package kz.gov.quaberex.ades.validation;

public class CheckResult {

    public enum Outcome {
        PASSED, FAILED, SKIPPED
    }

    private final Check check;
    private final Outcome outcome;
    private final String message;

    CheckResult(Check check, Outcome outcome, String message) {
        this.check = check;
        this.outcome = outcome;
        this.message = message;
    }

    public Check getCheck() {
        return check;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public String getMessage() {
        return message;
    }
}
