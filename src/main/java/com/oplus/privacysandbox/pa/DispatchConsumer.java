/*
 * Picks one of three Consumer actions by kind. Kind 0 posts a connection listener its current
 * state, kind 1 clears a PA entity's mAvfInstalled flag and saves the entity, and any other kind
 * deletes the permission rows that match a permission entity.
 */
package com.oplus.privacysandbox.pa;

import com.oplus.privacysandbox.storage.entity.PAEntity;
import com.oplus.privacysandbox.storage.entity.PAPermissionEntity;

import java.util.function.Consumer;

import common.ConnectionListener;
import csv.BaseEntityDao;
import pa.storage.query.PaEntityDao;
import pa.storage.query.PaPermissionPredicate;

public final class DispatchConsumer implements Consumer {
   public final int kind;
   public final Object target;

   public DispatchConsumer(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void accept(Object obj) {
      int kind = this.kind;
      Object target = this.target;
      switch(kind) {
         case 0:
            AvfSandboxControl.runNotifyConnection((AvfSandboxControl)target, (ConnectionListener)obj);
            return;
         case 1:
            PAManager paManager = (PAManager)target;
            PAEntity paEntity = (PAEntity)obj;
            // The store is written only when the flag was set, so an entity whose flag is already
            // cleared causes no update.
            if (paEntity.mAvfInstalled) {
               paEntity.mAvfInstalled = false;
               ((PaEntityDao)paManager.storageHolder.paStore).updateEntity(paEntity);
               return;
            }
            return;
         default:
            BaseEntityDao entityDao = (PaEntityDao)target;
            PAPermissionEntity permissionEntity = (PAPermissionEntity)obj;
            // The target must be a PaEntityDao here; PAPermissionEntity rows matched by
            // PaPermissionPredicate, built with 0 as its second argument, are removed from its
            // table.
            entityDao.table.delete(new PaPermissionPredicate(permissionEntity, 0), PAPermissionEntity.class);
      }
   }
}
