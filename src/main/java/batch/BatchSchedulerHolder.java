package batch;

/**
 * The one batch scheduler of the process.
 */
public final class BatchSchedulerHolder {
    public static final BatchScheduler instance = new BatchScheduler();
}
