/*
 * Rebuilds AvfFile.PermFile objects from a Parcel by creating an empty instance and filling it
 * with readFromParcel, and makes typed arrays of them.
 */
package com.oplus.privacysandbox;

import android.os.Parcel;
import android.os.Parcelable;

public final class PermFileCreator implements Parcelable.Creator{

    @Override
    public final Object createFromParcel(Parcel parcel) {
        AvfFile.PermFile permFile = new AvfFile.PermFile();
        permFile.readFromParcel(parcel);
        return permFile;
    }

    @Override
    public final Object[] newArray(int size) {
        return new AvfFile.PermFile[size];
    }
}
