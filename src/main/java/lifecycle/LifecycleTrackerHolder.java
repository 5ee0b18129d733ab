/*
 * Keeps the single process-wide activity lifecycle tracker, created when the class loads.
 */
package lifecycle;

public final class LifecycleTrackerHolder {
    public static final ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();
}
