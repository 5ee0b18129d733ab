package com.oplus.privacysandbox.pa;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.storage.entity.PAEntity;

import java.util.Objects;
import java.util.function.BiConsumer;

import pa.storage.query.PaEntityDao;

/**
 * Raises a PA's stored permission version to the recorded code when the code is higher. Missing
 * PAs are skipped.
 */
public final class PermissionCodeUpdater
implements BiConsumer<String, Long> {
    public final QueryParams target;

    public PermissionCodeUpdater(QueryParams instance) {
        this.target = instance;
    }

    @Override
    public final void accept(String id, Long code) {
        QueryParams instance = this.target;
        PaEntityDao storage = instance.entityDao;
        // Read and write back under the store's lock, as the mark of a VM install does, so
        // neither overwrites the other's field with a stale copy of the entity.
        synchronized (storage) {
            PAEntity entity =
                    storage.findByPaIdAppUid(instance.key, instance.mode, id);
            if (Objects.isNull(entity)) {
                return;
            }
            if (code > (long)entity.mPermissionVersion) {
                LogUtil.verbose("PAManager",
                        instance.key + "/" +
                                id + "_" + instance.mode +
                                " permission code " + entity.mPermissionVersion + "->" + code);
                // intValue truncates codes above the int range.
                entity.mPermissionVersion = code.intValue();
                storage.updateEntity(entity);
            }
        }
    }
}
