package app.privacy.install;

import com.google.gson.internal.LogUtil;
import common.ConnectionListener;
import handler.HandlerProvider;

/**
 * {@code ChannelListener} is notified when a hypervisor channel is connected.
 */
public final class ChannelListener implements ConnectionListener {
    /**
     * Decides which connection flag onConnected sets; any value other than TYPE_DATA_CHANNEL counts
     * as the control channel.
     */
    public final int type;

    /**
     * The install manager who builds this listener.
     */
    public final InstallManager manager;

    public static final int TYPE_DATA_CHANNEL = 0;
    public static final int TYPE_CONTROL_CHANNEL = 1;

    /**
     * Construct a listener for manager.
     *
     * @param manager Installation manager.
     * @param type The channel type.
     */
    public ChannelListener(InstallManager manager, int type) {
        this.type = type;
        this.manager = manager;
    }

    /**
     * Called when the data or control channel is connected to hypervisor.
     */
    @Override
    public void onConnected() {
        switch (type) {
            case TYPE_DATA_CHANNEL -> {
                LogUtil.debug("FileInstallManager", "The data channel is connected.");

                //Record the channel connection state.
                manager.channelConnected = true;

                //Post the starter of the install task
                HandlerProvider.getHandler().post(new InstallStarter(this, InstallStarter.DATA_CHANNEL_STARTED));
            }
            default -> {
                LogUtil.debug("FileInstallManager", "The control channel is connected.");

                //Record the channel connection state.
                manager.controlConnected = true;
                HandlerProvider.getHandler().post(new InstallStarter(this, InstallStarter.CONTROL_CHANNEL_STARTED));
            }
        }
    }
}
