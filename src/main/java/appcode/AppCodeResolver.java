/*
 * Looks up an application's tracking code, first in the shared appCodes map keyed by its
 * Application, then in the manifest meta-data, and falls back to an empty string when neither
 * gives one.
 */
package appcode;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves the tracking app code of an application: the one already stored for it, else the
 * "AppCode" meta-data of its manifest, else "".
 */
public final class AppCodeResolver {
    public static final Map<Application, String> appCodes = new ConcurrentHashMap<>();

    public static String getAppCode(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The map is consulted only when the application context is an Application; otherwise the
        // lookup goes straight to the manifest.
        if (applicationContext instanceof Application) {
            String appCode = appCodes.get(applicationContext);
            if (appCode != null) {
                return appCode;
            }
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, and a non-string value is
            // turned into text with toString.
            Object appCode = info.metaData == null ? null : info.metaData.get("AppCode");
            return appCode == null ? "" : appCode.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
