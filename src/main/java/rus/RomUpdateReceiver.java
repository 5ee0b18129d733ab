/*
 * Reacts to the ROM update broadcast only when its update list names the privacy sandbox config,
 * then starts a new thread that reloads the config and notifies listeners, which keeps the
 * provider query off the receiver's thread.
 */
package rus;

import android.content.Context;
import android.content.Intent;

/**
 * ROM升级之后，Intent收到配置更新的广播
 */
public final class RomUpdateReceiver extends android.content.BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent != null) {
            // ROM升级检查更新，然后如果更新了rus，收到这个广播
            final var list = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");
            if (list != null && list.contains("app_privacysandbox_config")) {
                new Thread(new RusTask(this, context)).start();
            }
        }
    }
}
