/*
 * Identifies one in-progress PA install. equals and hashCode use the same five fields, so keys
 * built from equal entity fields match in lists and hash-based sets.
 */
package app.privacy.install;

import java.util.Objects;

/**
 * {@code InstallKey} identifies one PA version whose installation is in progress.
 */
public final class InstallKey {
    public final String appId;
    public final String paId;
    public final long versionCode;
    public final int uid;
    public final boolean avfInstalled;

    public InstallKey(String appId, String paId, long versionCode, int uid, boolean avfInstalled) {
        this.appId = appId;
        this.paId = paId;
        this.versionCode = versionCode;
        this.uid = uid;
        this.avfInstalled = avfInstalled;
    }

    @Override
    public final boolean equals(Object o) {
        // The exact class check rejects null, subclasses and other types before the cast, which
        // keeps equals symmetric.
        if (o == null || InstallKey.class != o.getClass()) {
            return false;
        }

        InstallKey that = (InstallKey)o;
        return Objects.equals(appId, that.appId) && Objects.equals(paId, that.paId)
                && Objects.equals(uid, that.uid) && Objects.equals(versionCode, that.versionCode)
                && avfInstalled == that.avfInstalled;
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the fields equals compares, so equal keys always produce equal hashes.
        return Objects.hash(appId, paId, uid, versionCode, avfInstalled);
    }
}
