package agent;

import android.content.Context;

import track.EventTask;
import track.event.TrackEvent;

/**
 * Hands track events on to the platform. For now an event is inserted through the atom provider,
 * the same way EventTask's other kind does; the event carries its own context, which is the one
 * passed in here.
 */
public final class TrackAgent {
    public static final TrackAgent INSTANCE = new TrackAgent();

    public void addTrackEvent(Context context, TrackEvent event) {
        new EventTask(event, 1).run();
    }
}
