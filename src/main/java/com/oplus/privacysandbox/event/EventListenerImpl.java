/*
 * Forwards each binder onEvent call to the listener given at construction; a null listener turns
 * every call into a no-op.
 */
package com.oplus.privacysandbox.event;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.IEventListener;

public class EventListenerImpl extends IEventListener.Stub {
    private static final String TAG = "EventListenerImpl";
    private IEventListener mIEventListener;

    public EventListenerImpl(IEventListener oIEventListener) {
        this.mIEventListener = oIEventListener;
    }

    @Override
    public void onEvent(int event_type, String message) {
        IEventListener listener = this.mIEventListener;
        if (listener != null) {
            try {
                listener.onEvent(event_type, message);
            } catch (Exception e) {
                // Any exception from the delegate is logged and swallowed, so it never reaches the
                // caller of this binder method.
                LogUtil.logException(TAG, e);
            }
        }
    }
}
