package batch;

/**
 * A task handed to the scheduler before its handler exists; it is posted once the handler is ready.
 */
public final class PendingWork {
    public final Runnable task;

    public PendingWork(Runnable task) {
        this.task = task;
    }
}
