package batch;

/**
 * A task that CallbackTask keeps in BatchScheduler.pending when the scheduler has no handler; the
 * scheduler builds its handler when it is built, so none is kept there.
 */
public final class PendingWork {
    public final Runnable task;

    public PendingWork(Runnable task) {
        this.task = task;
    }
}
