/*
 * Stand-in for the vendor framework's SystemProperties wrapper. It hands on to
 * android.os.SystemProperties, whose values a Robolectric run sets with
 * ShadowSystemProperties.override.
 */
package com.oplus.wrapper.os;

public class SystemProperties {
    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }
}
