/*
 * Receives changed entity lists, logs their size and hands each element to an EntityConsumer over
 * the same manager. Kind 0 treats the list as deprecated entities and uses consumer kind 1. Any
 * other kind treats it as PA entities and uses consumer kind 0.
 */
package app.privacy.install;

import com.google.gson.internal.LogUtil;
import csv.EntitiesChangedListener;

import java.util.ArrayList;

public final class EntityListObserver implements EntitiesChangedListener {
    public final int kind;
    public final InstallManager manager;

    public EntityListObserver(InstallManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void onResult(ArrayList entities) {
        switch(this.kind) {
          
            case 0:
                // getClass() only dereferences manager here, so a null manager throws before
                // anything is logged.
                this.manager.getClass();
                LogUtil.info("FileInstallManager", "Apk sec app deprecated entity changed, total " + entities.size() + " entries");
                entities.forEach(new EntityConsumer(this.manager, 1));
                return;

            default:
                this.manager.getClass();
                LogUtil.info("FileInstallManager", "Apk sec app entity changed, total " + entities.size() + " entries");
                entities.forEach(new EntityConsumer(this.manager, 0));
                return;
        }
    }
}
