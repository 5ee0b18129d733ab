package app.privacy.install;

import common.ConnectionListener;
import handler.HandlerProvider;

/**
 * {@link ChannelListener ChannelListerners} of {@link InstallManager} post an {@code InstallStarter}
 * once a hypervisor channel is connected. The {@code InstallStarter} reloads the stored PA entities
 * and starts the install and vacuum tasks, which frees the callback thread of the Channel Listener.
 */
public final class InstallStarter implements Runnable {
    /**
     * Starter type.
     */
    public final int type;

    /**
     * Channel listerner.
     */
    public final ConnectionListener channel;

    /**
     * Starter types.
     */
    public static final int DATA_CHANNEL_STARTED = 0;

    /**
     * Control-channel starter type; it runs the same steps as DATA_CHANNEL_STARTED.
     */
    public static final int CONTROL_CHANNEL_STARTED = 1;


    /**
     * Construct a starter.
     *
     * @param channel Channel callback.
     * @param type The type of starter.
     */
    public InstallStarter(ConnectionListener channel, int type) {
        this.type = type;
        this.channel = channel;
    }

    /**
     * Reloads the stored PA entities and starts the install and vacuum tasks when a channel is connected.
     */
    @Override
    public void run() {
        switch (type) {
            case DATA_CHANNEL_STARTED -> {
                InstallManager manager = ((ChannelListener) channel).manager;
                InstallTask loadTask = new InstallTask(manager, InstallTask.TT_LOAD);
                // On the handler thread the load runs immediately, elsewhere it is posted.
                if (HandlerProvider.getHandler().getLooper().isCurrentThread()) {
                    loadTask.run();
                } else {
                    HandlerProvider.getHandler().post(loadTask);
                }
                // These only start once isReady() sees both channels connected.
                manager.startInstallTask();
                manager.startVacuumTask();
            }
            default -> {
                InstallManager manager = ((ChannelListener) channel).manager;
                InstallTask loadTask = new InstallTask(manager, InstallTask.TT_LOAD);
                if (HandlerProvider.getHandler().getLooper().isCurrentThread()) {
                    loadTask.run();
                } else {
                    HandlerProvider.getHandler().post(loadTask);
                }
                manager.startInstallTask();
                manager.startVacuumTask();
            }
        }
    }
}
