/*
 * Gson-mapped record of one logged event: its tag, timestamp, event id and free-form string pairs.
 */
package com.oplus.privacysandbox.utils.dataoncommon.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class BigDataEntity {
    /**
     * log tag
     */
    @SerializedName("mLogTag")
    public String mLogTag;

    /**
     * log timestamp
     */
    @SerializedName("mTimeStamp")
    public long mTimeStamp;

    /**
     * Event id
     */
    @SerializedName("mEventId")
    public String mEventId;

    /**
     * custom data
     */
    @SerializedName("mCustomData")
    public Map<String, String> mCustomData;

    @Override
    public final String toString() {
        // Prints all four fields, with mCustomData rendered by the map's own toString.
        return "BigDataEntity{"
               + "mLogTag='" + mLogTag
               + ", mTimeStamp=" + mTimeStamp
               + ", mEventId='" + mEventId
               + ", mCustomData=" + mCustomData
               + '}';
    }
}
