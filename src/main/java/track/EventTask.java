/*
 * Runnable that delivers one TrackEvent in one of two ways, chosen by kind. Kind 0 hands the event
 * and its context to TrackAgent and logs any Throwable. Any other kind inserts a row into the
 * AtomDelegateContract provider with appId 0, the app's package, and the event's log tag, event id
 * and full map string.
 */
package track;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import agent.TrackAgent;
import app.atom.AtomDelegateContract;
import track.event.TrackEvent;
import util.AppUtil;

public final class EventTask implements Runnable {

    public final int kind;

    public final TrackEvent event;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Context context = event.context;
                try {
                    TrackAgent.INSTANCE.addTrackEvent(context, event);
                } catch (Throwable throwable) {
                    Log.e("OplusTrack-" + "CommonAgent", "recordCommon: addTrackEvent exception:" + throwable);
                }
                break;
            default:
                Context context2 = event.context;
                Uri uri = AtomDelegateContract.CONTENT_URI;
                // With no context there is no content resolver, so the event is dropped.
                if (context2 != null) {
                    ContentValues values = new ContentValues();
                    values.put("appId", 0);
                    values.put("appPackage", AppUtil.getPackageName(context2));
                    values.put("logTag", event.logTag);
                    values.put("eventID", event.eventId);
                    values.put("logMap", event.fullMapStr);
                    try {
                        context2.getContentResolver().insert(AtomDelegateContract.CONTENT_URI, values);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    break;
                }
                break;
        }
    }

    public EventTask(TrackEvent event, int kind) {
        this.kind = kind;
        this.event = event;
    }
}
