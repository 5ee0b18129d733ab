/*
 * Stored grant of one permission ability to a security app, holding the certificates allowed to
 * use it and a bit mask of the environments it applies to.
 */
package com.oplus.privacysandbox.storage.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Storage entity of a permission ability granted to a security app, with its allowed certificates.
 */
public class PAPermissionEntity {
    @SerializedName("packageName")
    public String mApkName = "PAPermissionEntity";

    @SerializedName("secAppName")
    public String mSecAppName = "PAPermissionEntity";

    @SerializedName("abilityName")
    public String mAbilityName = "PAPermissionEntity";

    @SerializedName("certs")
    public List<String> mCerts;

    @SerializedName("version")
    public long mVersion;

    @SerializedName("flags")
    public int mFlags;

    /**
     * 根据 flags 和证书列表决定返回值
     *
     * @return 有权限或无权限
     */
    public final boolean matchesCertificate(final int flags, final String certStr) {
        // With no bit shared between the requested flags and mFlags the answer is false before any
        // certificate is read; for example mFlags 1 with flags 2 gives false.
        if ((flags & mFlags) == 0) {
            return false;
        }
        // Only the candidate is lower-cased, using the default locale, so a stored cert matches
        // only if it was saved in lower case.
        final String lowerCase = certStr.toLowerCase();
        for (final String cert : mCerts) {
            if (cert.equals(lowerCase)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final String toString() {
        // Bit 1 prints "android " and bit 2 prints "microdroid"; any other bits of mFlags do not
        // appear.
        return mApkName + "/" + mSecAppName + "/" + mAbilityName +
               " certs: " + mCerts + " on " +
               ((mFlags & 1) != 0 ? "android " : "") +
               ((mFlags & 2) != 0 ? "microdroid" : "");
    }
}
