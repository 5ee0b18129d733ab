/*
 * Carries the identity of a calling app across a binder as a parcelable, writing and reading name,
 * fingerprint, pid and uid in one fixed order.
 */
package com.oplus.privacysandbox;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The calling app: package name, SHA-256 signing fingerprint, pid and uid.
 */
public class CallerInfo implements Parcelable {
    public String name;
    public String finger;
    public int pid;
    public int uid;

    public static final Creator<CallerInfo> CREATOR = new ParcelableInfoCreator(1);

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must go into both at the same
     * position.
     */
    public final void readFromParcel(Parcel in) {
        name = in.readString();
        finger = in.readString();
        pid = in.readInt();
        uid = in.readInt();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(finger);
        out.writeInt(pid);
        out.writeInt(uid);
    }
}
