/*
 * Delivers a posted connection state to a listener, which must be a ChannelListener. Kind 0 calls
 * onConnected; any other kind marks the listener's InstallManager as disconnected.
 */
package com.oplus.privacysandbox.pa;

import common.ConnectionListener;
import app.privacy.install.ChannelListener;
import app.privacy.install.InstallManager;

public final class DispatchRunnable implements Runnable {
   public final int kind;
   public final ConnectionListener listener;

   public DispatchRunnable(ConnectionListener connectionListener, int kind) {
      this.kind = kind;
      this.listener = connectionListener;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      ConnectionListener connectionListener = this.listener;
      switch(kind) {
         case 0:
            ((ChannelListener)connectionListener).onConnected();
            return;
         default:
            ChannelListener channelListener = (ChannelListener)connectionListener;
            int channelType = channelListener.type;
            InstallManager installManager = channelListener.manager;
            // The listener's type picks the flag: type 0 clears channelConnected and every other
            // type clears controlConnected, so type 1, for example, clears controlConnected.
            switch(channelType) {
               case 0:
                  installManager.channelConnected = false;
                  break;
               default:
                  installManager.controlConnected = false;
                  break;
            }
            return;
      }
   }
}
