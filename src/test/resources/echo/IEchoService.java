package p;

import android.os.Binder;
import android.os.Parcel;

/** A test PA's in-VM part: answers a string with "echo " and the string. */
public class IEchoService extends Binder {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        reply.writeString("echo " + data.readString());
        return true;
    }
}
