/*
 * Gson model of one ability: its name, its allowed certificate strings, and flags kept as raw
 * text.
 */
package com.oplus.privacysandbox.zip;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PermissionAbility {
    @SerializedName("name")
    public String name;

    @SerializedName("certs")
    public List<String> certs;

    @SerializedName("flags")
    public String flags;
}
