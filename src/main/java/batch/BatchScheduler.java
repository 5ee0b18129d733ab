package batch;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

/**
 * Runs the delayed batch flushes on its own thread. Until that thread's looper is ready, handler is
 * null and work is kept in pending, keyed by message id; it is posted as soon as the handler exists.
 * handler and pending are guarded by this object's monitor.
 */
public final class BatchScheduler {
    public static final int DEFAULT_FLAG = 0;

    public Handler handler;
    public final SparseArray<PendingWork> pending = new SparseArray<>();

    public BatchScheduler() {
        HandlerThread thread = new HandlerThread("BatchScheduler") {
            @Override
            protected void onLooperPrepared() {
                synchronized (BatchScheduler.this) {
                    handler = new Handler(getLooper());
                    for (int i = 0; i < pending.size(); i++) {
                        handler.post(pending.valueAt(i).task);
                    }
                    pending.clear();
                }
            }
        };
        thread.start();
    }
}
