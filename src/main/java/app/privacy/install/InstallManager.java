package app.privacy.install;

import android.content.Context;

import com.google.gson.ContextHolder;
import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.SandboxBinderCallback;
import com.oplus.privacysandbox.pa.AvfSandboxControl;
import com.oplus.privacysandbox.storage.entity.PADeprecatedEntity;
import com.oplus.privacysandbox.storage.entity.PAEntity;
import handler.HandlerProvider;

import java.util.ArrayList;

/**
 * {@code FileInstallManager} manages the PA installs and the removal of deprecated PAs, and runs at
 * most one install task and one vacuum task at a time.
 */
public final class InstallManager {
    /**
     * Operation running status flags.
     */
    public boolean installRunning;
    /**
     * Set under the manager lock when a vacuum task is posted, and cleared when that task ends.
     */
    public boolean vacuumRunning;

    /**
     * PA entities to install.
     */
    public ArrayList<PAEntity> pendingEntities;

    /**
     * Deprecated PA entities to uninstall.
     */
    public ArrayList<PADeprecatedEntity> deprecatedEntities;

    /**
     * Install keys of the PA entities whose installation is in progress.
     */
    public ContextHolder installedSet;

    /**
     * Management context.
     */
    public Context context;

    /**
     * Avf sandbox control request.
     */
    public AvfSandboxControl sandboxControl;

    /**
     * PA storage control interface.
     */
    public SandboxBinderCallback paStorage;

    /**
     * States of file install channel.
     */
    public boolean channelConnected;

    /**
     * States of file install control channel.
     */
    public boolean controlConnected;

    /**
     * {@link #isReady()} tells if {@link InstallManager} is ready to install or not. This method
     * will get the state of control channel and data channel.
     *
     * @return {@code true} if the channel state is ready
     */
    public final boolean isReady() {
        // Both the data channel and the control channel must be connected.
        return channelConnected && controlConnected;
    }

    /**
     * {@link #recordPAEntity(PAEntity)} records a {@link PAEntity} to waiting list and notify install
     * manager to run.
     *
     * @param entity PA entity.
     */
    public final void recordPAEntity(PAEntity entity) {
        synchronized (this) {
            // Uses PAEntity.equals, so an equal entity that is already queued is not added twice.
            if (!pendingEntities.contains(entity)) {
                LogUtil.debug("FileInstallManager", "recordPAEntity() " + entity);
                pendingEntities.add(entity);
            }
        }
        startInstallTask();
    }

    public final void startInstallTask() {
        // Reads the list and flags without the lock, for logging only.
        LogUtil.debug("FileInstallManager", "startInstallTask entities"+ pendingEntities.size() + (installRunning ? " Runing " : " Stop ") + (isReady() ? " Ready " : " Not Ready "));
        synchronized (this) {
            if (pendingEntities.isEmpty() || installRunning || !isReady()) {
                return;
            }
            // Set under the lock before posting, so concurrent callers post at most one install
            // task.
            installRunning = true;
            HandlerProvider.getHandler().post(new InstallTask(this, InstallTask.TT_INSTALL));
        }
    }

    public final void startVacuumTask() {
        synchronized (this) {
            LogUtil.debug("FileInstallManager", "startVacuumTask entities"+ deprecatedEntities.size() + (vacuumRunning ? " Runing " : " Stop ") + (isReady() ? " Ready " : " Not Ready "));
            if (deprecatedEntities.isEmpty() || vacuumRunning || !isReady()) {
                return;
            }
            vacuumRunning = true;
            HandlerProvider.getHandler().post(new InstallTask(this, InstallTask.TT_VACUUM));
        }
    }
}
