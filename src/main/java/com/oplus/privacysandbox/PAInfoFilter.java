/*
 * Parcelable query filter whose two string fields are never left null: they start as empty
 * strings, and readFromParcel turns a null read back into an empty string.
 */
package com.oplus.privacysandbox;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Query filter of queryPaInfo; an empty field matches everything.
 */
public class PAInfoFilter implements Parcelable {
    public String appId = "";
    public String category = "";

    public static final Creator<PAInfoFilter> CREATOR = new ParcelableInfoCreator(3);

    @Override
    public int describeContents() {
        return 0;
    }

    public final void readFromParcel(Parcel in) {
        appId = in.readString();
        category = in.readString();
        // A sender that wrote a null appId gets null from readString here, and it becomes "",
        // which matches everything.
        if (appId == null) {
            appId = "";
        }
        if (category == null) {
            category = "";
        }
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(appId);
        out.writeString(category);
    }

    @Override
    public String toString() {
        return "PAInfoFilter{appId=" + appId + ", category=" + category + "}";
    }
}
