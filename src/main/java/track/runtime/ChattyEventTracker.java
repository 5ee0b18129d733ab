package track.runtime;

import android.content.Context;

import app.callback.ContextCallback;
import batch.BatchEntry;
import track.EventTask;
import track.event.TrackEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the events the firewall rejected, one BatchEntry per app id, log tag and event id
 * (CallbackTask does the counting on the TrackExecutor thread). flush reports each entry with its
 * count through the upload path and clears them; handle, run by the delayed flush, moves the
 * flush onto the TrackExecutor thread, so entries and count are only touched there.
 */
public final class ChattyEventTracker implements ContextCallback {
    public final Map entries = new HashMap<String, BatchEntry>();
    public long count;

    @Override
    public void handle(Context context) {
        TrackExecutor.execute(() -> flush(context));
    }

    public void flush(Context context) {
        for (Object value : entries.values()) {
            BatchEntry entry = (BatchEntry) value;
            TrackEvent event = new TrackEvent(context);
            event.appId = entry.appId;
            event.logTag = entry.logTag;
            event.addProperty("logTag", entry.logTag);
            event.eventId = entry.eventId;
            event.addProperty("eventID", entry.eventId);
            event.addProperty("count", String.valueOf(entry.count));
            new EventTask(event, 0).run();
        }
        entries.clear();
        count = 0;
    }
}
