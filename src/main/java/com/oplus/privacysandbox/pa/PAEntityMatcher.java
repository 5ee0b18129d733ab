/*
 * Matches stored PA entities that share the target's app id, PA id and uid and are marked
 * mAvfInstalled; the ids compare null-safely through Objects.equals.
 */
package com.oplus.privacysandbox.pa;

import com.oplus.privacysandbox.storage.entity.PAEntity;

import java.util.Objects;

import csv.EntityFilter;

public final class PAEntityMatcher implements EntityFilter {
   public final PAEntity target;

   public PAEntityMatcher(PAEntity target) {
      this.target = target;
   }

   @Override
   public final boolean matches(Object obj) {
      PAEntity entity = (PAEntity)obj;
      if (Objects.equals(entity.mAppId, this.target.mAppId) && Objects.equals(entity.mPAId, this.target.mPAId) && entity.mUid == this.target.mUid && entity.mAvfInstalled) {
         return true;
      }
      return false;
   }
}
