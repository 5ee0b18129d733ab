/*
 * Handles one element of a changed entity list against a shared InstallManager, with kind choosing
 * the handling. Kind 0 logs a PAEntity together with the manager's readiness, then records it
 * unless mAvfInstalled is set. Kind 1 adds a PADeprecatedEntity to the manager's
 * deprecatedEntities once and then starts the vacuum task. Any other kind records the PAEntity
 * directly.
 */
package app.privacy.install;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.storage.entity.PADeprecatedEntity;
import com.oplus.privacysandbox.storage.entity.PAEntity;

import java.util.function.Consumer;

public final class EntityConsumer implements Consumer {
    public final int kind;
    public final InstallManager manager;

    public EntityConsumer(InstallManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void accept(Object value) {
        switch(this.kind) {
            case 0:
                PAEntity entity = (PAEntity)value;
                StringBuilder sb = new StringBuilder();
                sb.append("install() pkg[");
                sb.append(entity.mAppId);
                sb.append("]-[");
                sb.append(entity.mPAId);
                sb.append("] uid[");
                sb.append(entity.mUid);
                sb.append("], avfInstalled=");
                sb.append(entity.mAvfInstalled);
                sb.append(" vm is ");
                sb.append(manager.isReady() ? "ready" : "not ready");
                LogUtil.info("FileInstallManager", sb.toString());
                // Entities already marked mAvfInstalled are only logged, so recordPAEntity
                // receives just the ones still pending.
                if(!entity.mAvfInstalled) {
                    manager.recordPAEntity(entity);
                }

                return;

            case 1:
                PADeprecatedEntity deprecated = (PADeprecatedEntity)value;
                // Holding the manager's monitor keeps the contains-then-add check atomic for
                // callers that also lock the manager, so an equal entity is added at most once.
                synchronized(manager) {
                    if(!manager.deprecatedEntities.contains(deprecated)) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("recordVacuumEntity() ");
                        sb2.append(deprecated);
                        LogUtil.info("FileInstallManager", sb2.toString());
                        manager.deprecatedEntities.add(deprecated);
                    }
                }

                // This call sits outside the duplicate check, so the vacuum task is started for
                // every element, including ones that were already queued.
                manager.startVacuumTask();
                return;

            // Unlike kind 0, this path skips both the log line and the mAvfInstalled check.
            default:
                manager.recordPAEntity((PAEntity)value);
                return;
        }
    }
}
