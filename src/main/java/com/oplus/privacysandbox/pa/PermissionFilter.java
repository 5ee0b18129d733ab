/*
 * Predicate that keeps permission entities whose certificate list matches the caller's fingerprint
 * under flag 1, the android bit in PAManager's permission parsing.
 */
package com.oplus.privacysandbox.pa;

import com.oplus.privacysandbox.CallerInfo;
import com.oplus.privacysandbox.storage.entity.PAPermissionEntity;

import java.util.function.Predicate;

public final class PermissionFilter
implements Predicate {
    public final CallerInfo callerInfo;
    public final int permissionFlag = 1;

    public PermissionFilter(CallerInfo info) {
        this.callerInfo = info;
    }

    @Override
    public final boolean test(Object target) {
        PAPermissionEntity entity = (PAPermissionEntity)target;
        String fingerPrint = this.callerInfo.finger;
        return entity.matchesCertificate(this.permissionFlag, fingerPrint);
    }
}
