/*
 * Rebuilds AvfFile.Content objects from a Parcel for Android IPC by handing the parcel directly to
 * the Content constructor, and makes typed arrays of them on request.
 */
package com.oplus.privacysandbox;

import android.os.Parcel;
import android.os.Parcelable;

public final class AvfFileContentCreator implements Parcelable.Creator{

    @Override
    public final Object createFromParcel(Parcel parcel) {
        AvfFile.Content content = new AvfFile.Content(parcel, null);
        return content;
    }

    @Override
    public final Object[] newArray(int size) {
        return new AvfFile.Content[size];
    }
}
