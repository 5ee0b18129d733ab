/*
 * Message supplier that formats an exception only when get is called: kind 1 prefixes "insert
 * exception:", kind 2 prefixes "startService exception=", and every other kind returns
 * exception.toString().
 */
package track;

import agent.ServiceStarter;
import util.MessageSupplier;

public final class ErrorDescriber implements MessageSupplier {

    public final int kind;

    public final Exception exception;

    @Override
    public final String get() {
        // For kinds 1 and 2 a null exception prints as "null" through concatenation; the other
        // kinds call toString on it and throw NullPointerException.
        switch (this.kind) {
            case 0:
                return this.exception.toString();
            case 1:
                return "insert exception:" + this.exception;
            case 2: {
                String tag = ServiceStarter.TAG;
                return "startService exception=" + this.exception;
            }
            case 3:
                return this.exception.toString();
            case 4:
                return this.exception.toString();
            case 5:
                return this.exception.toString();
            case 6:
                return this.exception.toString();
            default:
                return this.exception.toString();
        }
    }

    public ErrorDescriber(Exception exception, int kind) {
        this.kind = kind;
        this.exception = exception;
    }
}
