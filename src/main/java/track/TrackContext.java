/*
 * Per-Context holder of the app's package name, version name and label, read from PackageManager.
 * createDefaultConfig returns AppInfo.DEFAULT when the package lookup fails. While that shared
 * default is in place, getConfig repeats the lookup on every call.
 */
package track;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;

public final class TrackContext {

    public final static HashMap<String, TrackContext> instances = new HashMap<String, TrackContext>();

    public AppInfo config;


    public final Context context;

    public static AppInfo createDefaultConfig(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Looks up this context's own package with flags 0; the label comes from the
            // application's loadLabel.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("OplusTrack-OTrackContext", "createDefaultConfig " + "PackageManager.NameNotFoundException.");
        }
        if (null == packageInfo) {
            // A shared instance, so changing its fields would affect every context that holds it.
            return AppInfo.DEFAULT;
        }
        String packageName = packageInfo.packageName;
        String versionName = packageInfo.versionName;
        String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();

        AppInfo defaultAppInfo = new AppInfo();
        defaultAppInfo.packageName = packageName;
        defaultAppInfo.versionName = versionName;
        defaultAppInfo.label = label;
        return defaultAppInfo;
    }

    public final AppInfo getConfig() {
        // AppInfo does not override equals, so this is an identity test against DEFAULT; another
        // AppInfo with empty strings is not retried.
        if (AppInfo.DEFAULT.equals(this.config)) {
            this.config = createDefaultConfig(context);
        }
        return config;
    }

    public TrackContext(Context context) {
        this.context = context;
        this.config = createDefaultConfig(context);
    }
}
