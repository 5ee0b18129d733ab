/*
 * Runnable that performs a bind when run, with the route chosen by kind. Kind 0 replays a queued
 * bind on an AvfSandboxControl, with payload as the zip path. Any other kind starts a bind through
 * a PAManager's control, with payload as a PAEntity whose mZipFile gives the path.
 */
package com.oplus.privacysandbox.pa;

import com.oplus.privacysandbox.CalleeInfo;
import com.oplus.privacysandbox.CallerInfo;
import com.oplus.privacysandbox.storage.entity.PAEntity;

public final class DispatchTask implements Runnable {
   public final int kind;
   public final Object target;
   public final CallerInfo callerInfo;
   public final CalleeInfo calleeInfo;
   public final Object payload;
   public final BindCallback callback;

   public DispatchTask(Object target, CallerInfo callerInfo, CalleeInfo calleeInfo, Object payload, BindCallback bindCallback, int kind) {
      this.kind = kind;
      this.target = target;
      this.callerInfo = callerInfo;
      this.calleeInfo = calleeInfo;
      this.payload = payload;
      this.callback = bindCallback;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      BindCallback bindCallback = this.callback;
      CalleeInfo calleeInfo = this.calleeInfo;
      CallerInfo callerInfo = this.callerInfo;
      Object payload = this.payload;
      Object target = this.target;
      switch(kind) {
         case 0:
            AvfSandboxControl.runBindSecAppRemoteIBinder((AvfSandboxControl)target, callerInfo, calleeInfo, (String)payload, bindCallback);
            return;
         // This goes through the public bind, which binds now if connected and otherwise queues
         // the request and returns 0.
         default:
            ((PAManager)target).avfControl.bindSecAppRemoteIBinder(callerInfo, calleeInfo, ((PAEntity)payload).mZipFile, bindCallback);
      }
   }
}
