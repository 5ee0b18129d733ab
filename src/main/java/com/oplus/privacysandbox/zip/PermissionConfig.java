/*
 * Gson model of a permission configuration document: a paId, a numeric version, a description and
 * the list of abilities it grants.
 */
package com.oplus.privacysandbox.zip;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PermissionConfig {
    @SerializedName("paId")
    public String paId;

    @SerializedName("version")
    public long version;

    @SerializedName("description")
    public String description;

    @SerializedName("abilities")
    public List<PermissionAbility> abilities;
}
