/*
 * Value record for one entry of the secondary-installation deprecated list, read and written by
 * Gson under the annotated keys. Equality and hashing both use all four fields, so two entries
 * with the same values collapse to one in hash-based sets.
 */
package com.oplus.privacysandbox.storage.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Encapsulates the data storage entities of secondary installation deprecated list.
 */
public class PADeprecatedEntity {
    @SerializedName("packageName")
    public String mApkName = "-";

    @SerializedName("secAppName")
    public String mSecAppName = "-";

    @SerializedName("uid")
    public int mUid;

    @SerializedName("entire")
    public boolean mEntire = false;

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PADeprecatedEntity)) {
            return false;
        }
        final PADeprecatedEntity entity = (PADeprecatedEntity) obj;
        return mUid == entity.mUid && mEntire == entity.mEntire
               && Objects.equals(mSecAppName, entity.mSecAppName)
               && Objects.equals(mApkName, entity.mApkName);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(mUid, mApkName, mSecAppName, mEntire);
    }

    @Override
    public final String toString() {
        // mEntire picks the suffix: package "a", secAppName "b", uid 10 and mEntire true print
        // "a/b_10 uninstall"; with mEntire false the same entry prints "a/b_10 remove".
        return mApkName + "/" + mSecAppName + "_" + mUid + (mEntire ? " uninstall" : " remove");
    }
}
