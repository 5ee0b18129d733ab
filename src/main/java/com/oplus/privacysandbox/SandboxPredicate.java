/*
 * Predicate with two forms, chosen by which constructor is used. Kind 0 asks Sandbox.isPaVisible
 * whether a PAEntity is visible for the stored apk name, flags and CallerInfo. Kind 1 matches a
 * PAPermissionEntity whose apk name, sec app name, ability name and flags all equal the stored
 * values. The paEntity and paPermission fields hold a Sandbox and a CallerInfo in kind 0, but
 * Strings in kind 1.
 */
package com.oplus.privacysandbox;

import com.oplus.privacysandbox.storage.entity.PAEntity;
import com.oplus.privacysandbox.storage.entity.PAPermissionEntity;

import java.util.function.Predicate;

public final class SandboxPredicate implements Predicate {
    public final int flags;
    public final Object paPermission;
    public final Object paEntity;
    public final String apkName;
    public final int kind;

    public SandboxPredicate(Sandbox paEntity, String apkName, int flags, CallerInfo paPermission) {
        this.kind = 0;
        this.paEntity = paEntity;
        this.apkName = apkName;
        this.flags = flags;
        this.paPermission = paPermission;
    }

    public SandboxPredicate(String apkName, String secAppName, String abilityName, int flags) {
        this.kind = 1;
        this.apkName = apkName;
        this.paEntity = secAppName;
        this.paPermission = abilityName;
        this.flags = flags;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        switch ( this.kind ) {
            case 0:
                return Sandbox.isPaVisible((Sandbox) this.paEntity, this.apkName, this.flags, (CallerInfo) this.paPermission, (PAEntity) obj);
            default:
            {
                String secAppName = (String) this.paEntity;
                String abilityName = (String) this.paPermission;
                PAPermissionEntity paPermissionEntity = (PAPermissionEntity) obj;
                // All four fields must match exactly, and the string comparisons are
                // case-sensitive.
                return paPermissionEntity.mApkName.equals(this.apkName) && paPermissionEntity.mSecAppName.equals(secAppName)
                        && paPermissionEntity.mAbilityName.equals(abilityName) && paPermissionEntity.mFlags == this.flags;
            }
        }
    }
}
