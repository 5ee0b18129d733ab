package com.oplus.privacysandbox;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The PA a client connects to: the owning app, the PA id and the interface description.
 */
public class CalleeInfo implements Parcelable {
    public String name;
    public String PA;
    public String description;

    public static final Creator<CalleeInfo> CREATOR = new ParcelableInfoCreator(0);

    @Override
    public int describeContents() {
        return 0;
    }

    public final void readFromParcel(Parcel in) {
        name = in.readString();
        PA = in.readString();
        description = in.readString();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(PA);
        out.writeString(description);
    }
}
