/*
 * Predicate chosen by kind: kind 0 matches connection listeners equal to a target listener, and
 * any other kind matches PA entities whose mPAId equals a permission config's paId.
 */
package com.oplus.privacysandbox.pa;

import com.oplus.privacysandbox.storage.entity.PAEntity;
import com.oplus.privacysandbox.zip.PermissionConfig;

import java.util.function.Predicate;

import common.ConnectionListener;

public final class DispatchPredicate implements Predicate {
   public final int kind;
   public final Object target;

   public DispatchPredicate(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final boolean test(Object obj) {
      int kind = this.kind;
      Object target = this.target;
      boolean z = false;
      switch(kind) {
         case 0:
            if (AvfSandboxControl.matchesConnectionListener((ConnectionListener)target, (ConnectionListener)obj)) {
               z = true;
            }
            return z;
         default:
            PermissionConfig permissionConfig = (PermissionConfig)target;
            // equals is called on the entity's mPAId, so an entity with a null id throws instead
            // of failing the test.
            return ((PAEntity)obj).mPAId.equals(permissionConfig.paId);
      }
   }
}
