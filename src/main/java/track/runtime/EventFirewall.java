package track.runtime;

import android.util.LruCache;

import java.util.Queue;

/**
 * Rate limit of track events: per key, requestCache holds a queue of request times
 * (elapsedRealtime), and at most maxRequests may fall within periodMs.
 */
public final class EventFirewall {
    public final LruCache<String, Queue<Long>> requestCache;
    public final long periodMs;
    public final int maxRequests;

    public EventFirewall(int maxKeys, long periodMs, int maxRequests) {
        this.requestCache = new LruCache<>(maxKeys);
        this.periodMs = periodMs;
        this.maxRequests = maxRequests;
    }
}
