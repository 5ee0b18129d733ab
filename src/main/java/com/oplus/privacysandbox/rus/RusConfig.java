/*
 * Holds a rule configuration read from JSON. It has a global switch, VM limits on start count,
 * start-count period, live time and average power, and a versioned grant list of apps. Each
 * GrantAppInfo names an app by apk name and fingerprint, carries an action string, and lists its
 * AssociateAbility entries. The associate package reuses GrantAppInfo as the element type of
 * AssociateAbilityWrapper and reads the apk name and associate list from it. Field initializers
 * give the values that stand when nothing overwrites them.
 */
package com.oplus.privacysandbox.rus;

import com.google.gson.annotations.SerializedName;

import com.oplus.privacysandbox.rus.associate.AssociateAbility;

import java.util.List;

public class RusConfig {
    public static class GrantList {

        // 规则本身的版本号
        @SerializedName("version")
        private long version;
        // grantApps内容
        @SerializedName("list")
        private List<GrantAppInfo> list;

        /**
         * Returned as a raw List, so callers cast the elements to GrantAppInfo themselves.
         */
        public final List getList() {
            return list;
        }

        public final long getVersion() {
            return version;
        }
    }

    public final float getBatteryAveLimit() {
        return batteryAveLimit;
    }

    public final boolean getConfigSwitch() {
        return configSwitch;
    }

    public final GrantList getGrantList() {
        return grantList;
    }

    public final int getVmLiveTimeLimit() {
        return vmLiveTimeLimit;
    }

    public final int getVmStartCountLimit() {
        return vmStartCountLimit;
    }

    public final long getVmStartCountLimitPeriod() {
        return vmStartCountLimitPeriod;
    }

    public static class GrantAppInfo {
        @SerializedName("apkName")
        private String mApkName;
        @SerializedName("apkFinger")
        private String mApkFinger;
        @SerializedName("associateAbility")
        private List<AssociateAbility> mAssociateList;
        @SerializedName("action")
        private String mAction = "";

        public final String getAction() {
            return mAction;
        }

        public final String getApkFinger() {
            return mApkFinger;
        }

        public final String getApkName() {
            return mApkName;
        }

        /**
         * Returned raw, and AssociateUtils iterates it as AssociateAbility entries. AssociateUtils
         * stores this same list object as the value for the apk name in its ability map.
         */
        public final List getAssociateList() {
            return mAssociateList;
        }
    }

    @SerializedName("grantList")
    private GrantList grantList;

    // vm`最大启动次数`
    @SerializedName("vmStartCountLimit")
    private int     vmStartCountLimit = 0;

    // vm`最大启动次数`的统计周期
    @SerializedName("vmStartCountLimitPeriod")
    private long    vmStartCountLimitPeriod = 1;

    // vm实例`最大存活时间`
    @SerializedName("vmLiveTimeLimit")
    private int     vmLiveTimeLimit = 180;


    // `config总开关`
    @SerializedName("config")
    private boolean configSwitch = false;

    // vm`最大平均功耗`
    @SerializedName("batteryAveLimit")
    private float   batteryAveLimit = 20.0f;
}
