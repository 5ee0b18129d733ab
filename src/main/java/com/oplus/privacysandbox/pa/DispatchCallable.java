/*
 * Packs the arguments of one of two deferred calls into a Callable, so that a runner can execute
 * the call and return its result. Kind 0 runs a RemoteBinderCallback's success handling and yields
 * an Integer; any other kind runs AvfSandboxControl's permission check and yields a Boolean.
 */
package com.oplus.privacysandbox.pa;

import android.os.Binder;

import com.oplus.privacysandbox.CalleeInfo;
import com.oplus.privacysandbox.RemoteBinder;

import java.util.concurrent.Callable;

public final class DispatchCallable implements Callable {
   public final int kind;
   /**
    * Typed as Binder because both possible owners are AIDL stubs; call casts it back according to
    * kind.
    */
   public final Binder owner;
   public final Object firstArg;
   public final Object secondArg;
   public final Object thirdArg;
   public final String name;

   public DispatchCallable(RemoteBinderCallback binderCallback, RemoteBinder remoteBinder, BindCallback callback, CalleeInfo calleeInfo, String zipFile) {
      this.kind = 0;
      this.owner = binderCallback;
      this.firstArg = remoteBinder;
      this.secondArg = callback;
      this.thirdArg = calleeInfo;
      this.name = zipFile;
   }

   public DispatchCallable(AvfSandboxControl control, String packageName, String permission, String callerFinger, String calleeFinger) {
      this.kind = 1;
      this.owner = control;
      // The field meanings shift with kind: here name carries the package name, and the three
      // generic slots carry the permission and the caller and callee fingerprints.
      this.name = packageName;
      this.firstArg = permission;
      this.secondArg = callerFinger;
      this.thirdArg = calleeFinger;
   }

   @Override
   public final Object call() {
      Binder owner = this.owner;
      switch(this.kind) {
         case 0:
            RemoteBinderCallback binderCallback = (RemoteBinderCallback)owner;
            return RemoteBinderCallback.runOnSuccess(binderCallback, (RemoteBinder)this.firstArg, (BindCallback)this.secondArg, (CalleeInfo)this.thirdArg, this.name);
         default:
            AvfSandboxControl control = (AvfSandboxControl)owner;
            String packageName = this.name;
            String permission = (String)this.firstArg;
            String callerFinger = (String)this.secondArg;
            String calleeFinger = (String)this.thirdArg;
            return AvfSandboxControl.runCheckAbilityPermission(control, packageName, permission, callerFinger, calleeFinger);
      }
   }
}
