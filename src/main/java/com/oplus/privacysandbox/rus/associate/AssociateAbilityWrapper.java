/*
 * Top-level shape of the bundled associate resource, a single list of GrantAppInfo that
 * AssociateUtils parses with Gson.
 */
package com.oplus.privacysandbox.rus.associate;

import com.google.gson.annotations.SerializedName;

import com.oplus.privacysandbox.rus.RusConfig;

import java.util.List;

public class AssociateAbilityWrapper {
    public final List getList() {
        return mList;
    }

    @SerializedName("associateList")
    private List<RusConfig.GrantAppInfo> mList;
}
