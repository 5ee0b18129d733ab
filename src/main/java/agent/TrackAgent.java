package agent;

import android.content.Context;

import track.EventTask;
import track.event.TrackEvent;

/**
 * The app's own tracking agent, part of the tracking code built into the app (it takes the app's
 * TrackEvent, and the app's ErrorDescriber reads the TAG of this package's ServiceStarter). Of the
 * platform it reaches, the code names only the atom provider, so an event is handed on there
 * through EventTask's insert; the event carries its own context, which is the one passed in here.
 */
public final class TrackAgent {
    public static final TrackAgent INSTANCE = new TrackAgent();

    public void addTrackEvent(Context context, TrackEvent event) {
        new EventTask(event, 1).run();
    }
}
