/*
 * Rebuilds AvfFile.SecAppZipFile objects from a Parcel by creating an empty instance and filling
 * it with readFromParcel, and makes typed arrays of them.
 */
package com.oplus.privacysandbox;

import android.os.Parcel;
import android.os.Parcelable;

public final class SecAppZipFileCreator implements Parcelable.Creator{

    @Override
    public final Object createFromParcel(Parcel parcel) {
        AvfFile.SecAppZipFile libZipFile = new AvfFile.SecAppZipFile();
        libZipFile.readFromParcel(parcel);
        return libZipFile;
    }

    @Override
    public final Object[] newArray(int size) {
        return new AvfFile.SecAppZipFile[size];
    }
}
