/*
 * Keeps one ChattyEventTracker in a static field, so all users share the same batch and count.
 */
package track.runtime;

public final class ChattyTrackerHolder {
    public static final ChattyEventTracker tracker = new ChattyEventTracker();
}
