/*
 * Describes one component an app may trigger: component type, provider authority, the method and
 * argument to call, and a call limit that SampleModule counts per day of year. SampleModule acts
 * only on the "ContentProvider" type.
 */
package com.oplus.privacysandbox.rus.associate;

import com.google.gson.annotations.SerializedName;

public class AssociateAbility {
    @SerializedName("componentType")
    private String mComponentType;

    @SerializedName("authorities")
    private String mAuthorities;

    @SerializedName("method")
    private String mMethod;

    @SerializedName("arg")
    private String mArg;

    public final String getArg() {
        return mArg;
    }

    /**
     * A limit of 0 makes SampleModule.onFailed skip clamping, though the counter still rises.
     */
    @SerializedName("associateCountLimit")
    private int mAssociateCountLimit = 0;

    public final int getAssociateCountLimit() {
        return mAssociateCountLimit;
    }

    public final String getAuthorities() {
        return mAuthorities;
    }

    public final String getComponentType() {
        return mComponentType;
    }

    public final String getMethod() {
        return mMethod;
    }
}
