/*
 * A single Parcelable.Creator serving five parcelable types, selected by the type given at
 * construction: 0 is CalleeInfo, 1 is CallerInfo, 2 is PAInfo, 3 is PAInfoFilter, and any other
 * value is RemoteBinder. Each object is built empty and then filled by its own readFromParcel.
 */
package com.oplus.privacysandbox;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableInfoCreator implements Parcelable.Creator{

    public final int type;

    public ParcelableInfoCreator(int type) {
        this.type = type;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {

        // createFromParcel and newArray map each type value to the same class, so the objects that
        // are read fit the arrays made for them.
        switch ( type ) {
            // Any type value outside 0 to 3 lands here and is read as a RemoteBinder.
            default:
            {
                RemoteBinder remoteBinder = new RemoteBinder();
                remoteBinder.readFromParcel(parcel);
                return remoteBinder;

            }
            case 1:
            {
                CallerInfo callerInfo = new CallerInfo();
                callerInfo.readFromParcel(parcel);
                return callerInfo;

            }
            case 2:
            {
                PAInfo paInfo = new PAInfo();
                paInfo.readFromParcel(parcel);
                return paInfo;

            }
            case 3:
            {
                PAInfoFilter paInfoFilter = new PAInfoFilter();
                paInfoFilter.readFromParcel(parcel);
                return paInfoFilter;
            }
            case 0:
            {
                CalleeInfo calleeInfo = new CalleeInfo();
                calleeInfo.readFromParcel(parcel);
                return calleeInfo;

            }

                
        }
    }

    @Override
    public final Object[] newArray(final int i) {
        switch ( type ) {
            default:
            {
                return new RemoteBinder[i];
            }
            case 1:
            {
                return new CallerInfo[i];

            }
            case 2:
            {
                return new PAInfo[i];
            }
            case 3:
            {
                return new PAInfoFilter[i];

            }
            case 0:
            {
                return new CalleeInfo[i];
            }

        }
    }
}
