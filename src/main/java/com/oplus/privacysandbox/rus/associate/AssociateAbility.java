/*
 * Describes one component an app may trigger: component type, provider authority, the method and
 * argument to call, and a call limit that SampleModule counts per day of year. SampleModule acts
 * only on the "ContentProvider" type.
 */
package com.oplus.privacysandbox.rus.associate;

import json.JsonKey;

public class AssociateAbility {
    @JsonKey("componentType")
    private String mComponentType;

    @JsonKey("authorities")
    private String mAuthorities;

    @JsonKey("method")
    private String mMethod;

    @JsonKey("arg")
    private String mArg;

    public final String getArg() {
        return mArg;
    }

    /**
     * A limit of 0 makes SampleModule.onFailed skip clamping, though the counter still rises.
     */
    @JsonKey("associateCountLimit")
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
