/*
 * Stand-in for the in-VM part of the secure-pay app's sample PA (native in the real PA): the
 * "<iface>Service" binder that the stand-in VM (host.SecAppManager) starts from the PA archive.
 * It answers the ISampleStart transaction registerStartStatus(callback, comma-joined app names) by
 * keeping both (fields callback and apps, the last registration wins); fail(code, app), called by
 * a run, tells the kept callback onFailed(code, app) if the app is in the registered list. Not
 * compiled with the tests: a run compiles it into the PA archive.
 */
package com.oplus.securepay;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Arrays;

public class ISampleStartService extends Binder {
    public volatile IBinder callback;
    public volatile String apps;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface("com.oplus.securepay.ISampleStart");
        callback = data.readStrongBinder();
        apps = data.readString();
        reply.writeNoException();
        return true;
    }

    /** Reports a failed start of the app's sample; true if the app was registered. */
    public boolean fail(int code, String app) throws RemoteException {
        if (callback == null || apps == null || !Arrays.asList(apps.split(",")).contains(app)) {
            return false;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.oplus.securepay.ISampleStateCallback");
            data.writeInt(code);
            data.writeString(app);
            callback.transact(FIRST_CALL_TRANSACTION + 1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return true;
    }
}
