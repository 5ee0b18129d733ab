package batch;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

/**
 * Runs the delayed batch flushes on its own thread. Its handler exists once the scheduler is built
 * (the constructor waits for the thread's looper), so work is posted with its delay at once;
 * pending, keyed by message id, is where work would wait while there is no handler. handler and
 * pending are guarded by this object's monitor.
 */
public final class BatchScheduler {
    public static final int DEFAULT_FLAG = 0;

    public Handler handler;
    public final SparseArray<PendingWork> pending = new SparseArray<>();

    public BatchScheduler() {
        HandlerThread thread = new HandlerThread("BatchScheduler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }
}
