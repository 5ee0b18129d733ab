package handler;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The one handler thread of the process; the install work, connection notices and timeouts run on
 * it, one at a time.
 */
public final class HandlerProvider {
    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("sandbox");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
