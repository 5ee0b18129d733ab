/*
 * Gson model pairing a secAppId with the list of permission abilities for that security app.
 */
package com.oplus.privacysandbox.zip;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PermissionSecAppAbilities {
    @SerializedName("secAppId")
    public String secAppId;

    @SerializedName("permission")
    public List<PermissionAbility> permission;
}
