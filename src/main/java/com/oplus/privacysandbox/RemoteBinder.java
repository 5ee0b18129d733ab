/*
 * Passes a single binder reference through a parcel as a strong binder, so the receiving side gets
 * a usable IBinder.
 */
package com.oplus.privacysandbox;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The handle of a PA's binder that lives in the VM.
 */
public class RemoteBinder implements Parcelable {
    public IBinder binderRef;

    public static final Creator<RemoteBinder> CREATOR = new ParcelableInfoCreator(4);

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reading reverses writeStrongBinder; a null binder that was written comes back as null.
     */
    public final void readFromParcel(Parcel in) {
        binderRef = in.readStrongBinder();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeStrongBinder(binderRef);
    }
}
