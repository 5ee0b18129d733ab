/*
 * Returns the package name that the given Context reports, unchanged.
 */
package util;

import android.content.Context;

public final class AppUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
