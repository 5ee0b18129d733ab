/*
 * Stand-in for the host-side part of the secure-pay app's sample PA (PA id
 * com.securepay.sample.secApp): the "<iface>Impl" class that the sandbox loads from the PA archive
 * and hands to the app that connects. It passes ISampleStart calls on, as binder transactions, to
 * the PA's in-VM part through the binder it is built with. Not compiled with the tests: a run
 * compiles it into the PA archive (the archive's classes must not also be on the class path).
 */
package com.oplus.securepay;

import android.os.IBinder;
import android.os.RemoteException;

public class ISampleStartImpl extends ISampleStart.Stub {
    private final ISampleStart vm;

    public ISampleStartImpl(IBinder vmBinder) {
        vm = ISampleStart.Stub.asInterface(vmBinder);
    }

    @Override
    public void registerStartStatus(ISampleStateCallback callback, String appNames) throws RemoteException {
        vm.registerStartStatus(callback, appNames);
    }
}
