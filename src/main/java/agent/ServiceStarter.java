/*
 * Holds only a log tag constant; this class has no behaviour.
 */
package agent;

public final class ServiceStarter {
    public static final String TAG = "ServiceStarter";
}
