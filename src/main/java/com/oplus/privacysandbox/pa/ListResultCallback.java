/*
 * Starts a bind when an entities-changed result arrives, guarded by a flag shared with the code
 * that created this callback. The list contents are ignored. Only the pending flag decides whether
 * a DispatchTask of kind 1 is posted to the shared handler, which binds through the PAManager with
 * the stored caller, callee, entity and callback.
 */
package com.oplus.privacysandbox.pa;

import com.oplus.privacysandbox.CalleeInfo;
import com.oplus.privacysandbox.CallerInfo;
import com.oplus.privacysandbox.SandboxBinderCallback;
import com.oplus.privacysandbox.storage.entity.PAEntity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import handler.HandlerProvider;
import csv.EntitiesChangedListener;

public final class ListResultCallback implements EntitiesChangedListener {
   public final PAManager paManager;
   public final AtomicBoolean pending;
   public final CallerInfo callerInfo;
   public final CalleeInfo calleeInfo;
   public final PAEntity entity;
   public final BindCallback callback;

   public ListResultCallback(PAManager paManager, AtomicBoolean pending, CallerInfo callerInfo, CalleeInfo calleeInfo, PAEntity entity, SandboxBinderCallback callback) {
      this.paManager = paManager;
      this.pending = pending;
      this.callerInfo = callerInfo;
      this.calleeInfo = calleeInfo;
      this.entity = entity;
      this.callback = callback;
   }

   @Override
   public final void onResult(ArrayList list) {
      CallerInfo callerInfo = this.callerInfo;
      CalleeInfo calleeInfo = this.calleeInfo;
      PAEntity entity = this.entity;
      BindCallback callback = this.callback;
      PAManager paManager = this.paManager;
      AtomicBoolean pending = this.pending;
      // The flag is cleared before posting, so a result that arrives once it is false posts
      // nothing.
      if (pending.get()) {
         pending.set(false);
         HandlerProvider.getHandler().post(new DispatchTask(paManager, callerInfo, calleeInfo, entity, callback, 1));
      }
   }
}
