/*
 * Rebuilds AvfFile objects from a Parcel by creating an empty instance and letting readFromParcel
 * fill its fields, and makes typed AvfFile arrays.
 */
package com.oplus.privacysandbox;

import android.os.Parcel;
import android.os.Parcelable;

public final class AvfFileCreator implements Parcelable.Creator{

    @Override
    public final Object createFromParcel(Parcel parcel) {
        AvfFile avfFile = new AvfFile();
        avfFile.readFromParcel(parcel);
        return avfFile;
    }

    @Override
    public final Object[] newArray(int size) {
        return new AvfFile[size];
    }
}
