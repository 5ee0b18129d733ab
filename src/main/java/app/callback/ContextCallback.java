package app.callback;

import android.content.Context;

/**
 * Work that is handed a Context when it runs.
 */
public interface ContextCallback {
    void handle(Context context);
}
