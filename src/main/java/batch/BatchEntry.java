package batch;

/**
 * Counts the chatty events of one app id, log tag and event id between two flushes.
 */
public final class BatchEntry {
    public final String appId;
    public final String logTag;
    public final String eventId;
    public long count;

    public BatchEntry(String appId, String logTag, String eventId) {
        this.appId = appId;
        this.logTag = logTag;
        this.eventId = eventId;
    }
}
