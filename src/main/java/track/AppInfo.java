/*
 * Package name, version name and label of an app; DEFAULT holds empty strings for failed lookups.
 */
package track;

public final class AppInfo {

    public static final AppInfo DEFAULT;

    static {
        AppInfo appInfo = new AppInfo();
        appInfo.packageName = "";
        appInfo.versionName = "";
        appInfo.label = "";
        DEFAULT = appInfo;
    }

    public String packageName;

    public String versionName;

    public String label;
}
