package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import prefs.SessionPrefsHolder;

/**
 * Counts the started activities of the app; when the last one stops, the time is stored as the
 * app's exit time ("AppExitTime"), which the session store reads to keep or renew the session.
 * registered is read and set under this object's lock by whoever registers it.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public boolean registered;

    private int startedCount;

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0 && --startedCount == 0) {
            SessionPrefsHolder.instance.values.put("AppExitTime", String.valueOf(System.currentTimeMillis()));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
