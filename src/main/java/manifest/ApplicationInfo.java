/*
 * Manifest entry holding an application's version name and code, category, paId and compile SDK
 * bounds.
 */
package manifest;

import model.ManifestEntry;

public final class ApplicationInfo extends ManifestEntry {

    public String versionName;

    public long versionCode;

    public String category;

    public String paId;

    public int maxCompileSdkVersion;

    public int minCompileSdkVersion;
}
