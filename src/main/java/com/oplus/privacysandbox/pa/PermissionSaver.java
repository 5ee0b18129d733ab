/*
 * Saves each permission entity built by PAManager.updatePermissions into the permission store, one
 * call per entity. An entity is skipped when its PA is not stored for the target app and uid. It
 * is inserted when no row matches its app, PA, ability and flags, and replaces that row when its
 * version is higher. Otherwise it goes into the shared obsolete list. The shared versions map
 * collects PA id to saved version for PermissionCodeUpdater.
 */
package com.oplus.privacysandbox.pa;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.storage.csv.TableApi;
import com.oplus.privacysandbox.storage.entity.PAPermissionEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import pa.storage.query.PaEntityDao;
import com.oplus.privacysandbox.SandboxPredicate;
import csv.EntityFilter;

public final class PermissionSaver
implements Consumer<PAPermissionEntity> {
    public final PaEntityDao storage;
    /**
     * Keyed by PA id. A later save for the same PA overwrites the earlier value, so the map ends
     * up holding the version of the last saved entity of that PA.
     */
    public final Map versions;
    public final List obsolete;
    public final PermissionManager permissionManager;
    public final QueryParams target;


    public PermissionSaver(PermissionManager permissionManager, QueryParams target, PaEntityDao storage, HashMap versions, ArrayList obsolete) {
        this.permissionManager = permissionManager;
        this.target = target;
        this.storage = storage;
        this.versions = versions;
        this.obsolete = obsolete;
    }

    @Override
    public final void accept(PAPermissionEntity entity) {
        String secAppName = entity.mSecAppName;
        QueryParams queryParams = this.target;
        // The existence check goes to the PA entity store through target, not to the permission
        // store.
        if (Objects.nonNull(queryParams.entityDao.findByPaIdAppUid(queryParams.key, queryParams.mode, secAppName))) {
            String mApkName = entity.mApkName;
            String mAbilityName = entity.mAbilityName;
            int mFlags = entity.mFlags;
            PaEntityDao paEntityDao = this.storage;
            EntityFilter permissionQuery = new SandboxPredicate(mApkName, secAppName, mAbilityName, mFlags)::test;
            TableApi table = paEntityDao.table;
            List list = table.query(permissionQuery, PAPermissionEntity.class);
            PAPermissionEntity existing;
            if (list.isEmpty()) {
                existing = null;
            } else {
                existing = (PAPermissionEntity) list.get(0);
            }
            if (Objects.isNull(existing)) {
                LogUtil.info("PAPermission", PermissionManager.joinKey(entity.mApkName, entity.mSecAppName, entity.mAbilityName) + " add.");
                table.update(entity, null, PAPermissionEntity.class);
                this.versions.put(entity.mSecAppName, entity.mVersion);
            } else if (entity.mVersion > existing.mVersion) {
                LogUtil.info("PAPermission", PermissionManager.joinKey(entity.mApkName, entity.mSecAppName, entity.mAbilityName) + " update.");
                table.update(entity, permissionQuery, PAPermissionEntity.class);
                this.versions.put(entity.mSecAppName, entity.mVersion);
            } else {
                this.obsolete.add(entity);
                LogUtil.error("PAPermission", "The version of permission is older.");
            }
        } else {
            LogUtil.info("PAPermission", entity.mApkName + "/" + entity.mSecAppName + " is not exist.");
        }
    }
}
