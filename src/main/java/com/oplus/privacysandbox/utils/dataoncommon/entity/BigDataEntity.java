package com.oplus.privacysandbox.utils.dataoncommon.entity;

import annotation.ColumnName;

import java.util.Map;

/**
 * Log record whose fields are mapped to columns of the same names.
 */
public class BigDataEntity {
    /**
     * log tag
     */
    @ColumnName("mLogTag")
    public String mLogTag;

    /**
     * log timestamp
     */
    @ColumnName("mTimeStamp")
    public long mTimeStamp;

    /**
     * Event id
     */
    @ColumnName("mEventId")
    public String mEventId;

    /**
     * custom data
     */
    @ColumnName("mCustomData")
    public Map<String, String> mCustomData;

    @Override
    public final String toString() {
        // The opening quotes after mLogTag and mEventId are never closed in the output.
        return "BigDataEntity{"
               + "mLogTag='" + mLogTag
               + ", mTimeStamp=" + mTimeStamp
               + ", mEventId='" + mEventId
               + ", mCustomData=" + mCustomData
               + '}';
    }
}
