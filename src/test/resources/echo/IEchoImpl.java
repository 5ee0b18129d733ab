package p;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** A test PA's host-side class: hands each call on to the PA's binder in the VM. */
public class IEchoImpl extends Binder {
    private final IBinder vm;

    public IEchoImpl(IBinder vm) {
        this.vm = vm;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return vm.transact(code, data, reply, flags);
    }
}
