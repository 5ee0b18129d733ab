package com.oplus.privacysandbox.storage.entity;

import com.google.gson.annotations.SerializedName;

import com.oplus.privacysandbox.PAInfo;

import java.util.Objects;

/**
 * Encapsulates the data storage entities of PA security apps.
 */
public class PAEntity {
    @SerializedName("packageName")
    public String mAppId = "-";

    @SerializedName("secAppName")
    public String mPAId = "-";

    @SerializedName("uid")
    public int mUid;

    @SerializedName("category")
    public String mCategory = "-";

    @SerializedName("versionCode")
    public long mVersionCode;

    @SerializedName("versionName")
    public String mVersionName;

    @SerializedName("min_sdk")
    public int mCompileSdkVersionMin;

    @SerializedName("max_sdk")
    public int mCompileSdkVersionMax;

    @SerializedName("first_time")
    public long mFirstInstallTime;

    @SerializedName("last_time")
    public long mLastUpdateTime;

    @SerializedName("permission")
    public int mPermissionVersion = 0;

    @SerializedName("zipFile")
    public String mZipFile;

    @SerializedName("avfInstalled")
    public boolean mAvfInstalled = false;

    /**
     * Compare the current entity with another one and confirm whether the current one is a newer version.
     *
     * @param newEntity Another PA entity of the same app and security app
     * @return Returns {@code true} to indicate that the current entity has a higher version code than the other;
     *         otherwise returns {@code false}.
     * @throws IllegalArgumentException if the package names differ
     */
    public final boolean isNewerVersionThan(PAEntity newEntity) {
        // Both ids are checked before the version, so comparing entries of different apps throws
        // rather than returning false; a null argument throws NullPointerException.
        if (!mAppId.equals(newEntity.mAppId)) {
            throw new IllegalArgumentException("App package names are different.");
        }
        if (!mPAId.equals(newEntity.mPAId)) {
            throw new IllegalArgumentException("Security app package names are different.");
        }
        // Only the version code counts; equal codes return false, so an entity is never newer than
        // itself.
        return mVersionCode > newEntity.mVersionCode;
    }

    /**
     * Output an object of {@link PAInfo}.
     *
     * @return {@link PAInfo}
     */
    public final PAInfo toPAInfo() {
        // The uid, zip file and avf flag are not carried into the result.
        PAInfo paInfo = new PAInfo();
        paInfo.appId = mAppId;
        paInfo.PAId = mPAId;
        paInfo.category = mCategory;
        paInfo.versionCode = mVersionCode;
        paInfo.versionName = mVersionName;
        paInfo.compileSdkVersionMax = mCompileSdkVersionMax;
        paInfo.compileSdkVersionMin = mCompileSdkVersionMin;
        paInfo.firstInstallTime = mFirstInstallTime;
        paInfo.lastUpdateTime = mLastUpdateTime;
        paInfo.permissionCode = mPermissionVersion;
        return paInfo;
    }

    @Override
    public final boolean equals(Object o) {
        // Matching on the exact class means a subclass instance never equals a PAEntity.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PAEntity that = (PAEntity) o;
        // The zip file is not compared, so entities differing only there are equal.
        return Objects.equals(mAppId, that.mAppId)
               && Objects.equals(mPAId, that.mPAId)
               && Objects.equals(mUid, that.mUid)
               && Objects.equals(mCategory, that.mCategory)
               && Objects.equals(mVersionCode, that.mVersionCode)
               && Objects.equals(mVersionName, that.mVersionName)
               && Objects.equals(mCompileSdkVersionMax, that.mCompileSdkVersionMax)
               && Objects.equals(mCompileSdkVersionMin, that.mCompileSdkVersionMin)
               && Objects.equals(mFirstInstallTime, that.mFirstInstallTime)
               && Objects.equals(mLastUpdateTime, that.mLastUpdateTime)
               && Objects.equals(mPermissionVersion, that.mPermissionVersion)
               && mAvfInstalled == that.mAvfInstalled;
    }

    @Override
    public final int hashCode() {
        // Hashes on a subset of the fields in equals, which keeps equal entities hashing alike.
        return Objects.hash(mAppId, mPAId, mUid, mVersionCode);
    }
}
