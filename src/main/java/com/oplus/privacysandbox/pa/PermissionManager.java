/*
 * Decides whether a caller may use a PA ability. It looks up a permission row matching caller,
 * name, type and flags, then checks the caller's certificate fingerprint against that row. A
 * missing row denies access. joinKey builds the slash-joined key used in log messages.
 */
package com.oplus.privacysandbox.pa;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.CallerInfo;
import com.oplus.privacysandbox.SandboxBinderCallback;
import com.oplus.privacysandbox.storage.entity.PAPermissionEntity;

import java.util.List;
import java.util.Objects;

import pa.storage.query.PaEntityDao;
import com.oplus.privacysandbox.SandboxPredicate;
import csv.EntityFilter;

public final class PermissionManager {

    public SandboxBinderCallback storageHolder;

    /**
     * For example, ("app", "pa", "f") gives "app/pa/f".
     */
    public static String joinKey(String apkName, String secAppName, String func) {
        return apkName + "/" + secAppName + "/" + func;
    }

    public final boolean checkAccess(CallerInfo callerInfo, String caller, String name, String type, int flags) {
        PaEntityDao storage = ((PaEntityDao) this.storageHolder.paPermissionStore);
        EntityFilter query = new SandboxPredicate(caller, name, type, flags)::test;
        List list = storage.table.query(query, PAPermissionEntity.class);
        PAPermissionEntity entity;
        if (list.isEmpty()) {
            entity = null;
        } else {
            // Only the first matching row is checked; any further rows are ignored.
            entity = (PAPermissionEntity) list.get(0);
        }
        if (Objects.isNull(entity)) {
            LogUtil.debug("PAPermission", joinKey(caller, name, type) + " has not any permission list.");
            return false;
        }
        LogUtil.info("PAPermission", "entity: " + entity);
        // The same flags value selects both the stored row and the certificate check inside it.
        boolean allowed = entity.matchesCertificate(flags, callerInfo.finger);
        LogUtil.debug("PAPermission", callerInfo.name + " access to " +
                joinKey(caller, name, type) + " is " +
                (allowed ? "allowed." : "denied."));
        return allowed;
    }
}
