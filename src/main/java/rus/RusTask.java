/*
 * Runs one of two background jobs, chosen by the constructor that was used. Mode 0 reloads the
 * sandbox config from the ROM update provider through RusConfigRegistry, parses it with Gson and
 * passes the result to every registered listener. Mode 1 reads a UTF-8 text stream line by line
 * and posts each line under a tag built from the machine name. Both modes use the untyped payload
 * and source fields, and each branch casts them back to the types its constructor stored.
 */
package rus;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LogUtil;
import com.google.gson.reflect.TypeToken;
import com.oplus.privacysandbox.RusConfigUpdater;
import com.oplus.privacysandbox.rus.RusConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

public final class RusTask implements Runnable {
    public final int mode;
    public final Object payload, source;

    /**
     * mode 0 是queryAsync: source=RomUpdateReceiver, payload=Context
     */
    public RusTask(final RomUpdateReceiver parent, final Context context) {
        mode = 0;
        source = parent;
        payload = context;
    }

    /**
     * mode 1 是logging: source=BufferedReader(input), payload=machineName
     */
    public RusTask(final String machineName, final InputStream input) {
        mode = 1;
        payload = machineName;
        source = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
    }

    @Override
    public final void run() {
        // Any mode other than 0 takes the logging branch; only the two constructors set mode, so
        // that branch runs for mode 1.
        switch (mode) {
            case 0:
                RusConfigRegistry.queryProvider((Context) payload);

                // 使用配置信息
                synchronized (RusConfigRegistry.class) {
                    // Like the first load, store what was fetched, so a restart reads this config.
                    RusConfigRegistry.saveConfigCache((Context) payload, Calendar.getInstance());
                    if (RusConfigRegistry.configJson != null) {
                        final var builder = new GsonBuilder();
                        builder.disableHtmlEscaping();
                        final Gson gson = builder.create();
                        final var json = RusConfigRegistry.configJson;
                        final Object parsed = json == null ? null
                                : gson.fromJson(new StringReader(json), TypeToken.get(RusConfig.class));
                        final var config = (RusConfig) parsed;
                        for (final var listener : (ArrayList<RusConfigListener>) RusConfigRegistry.listeners) {
                            ((RusConfigUpdater) listener).onConfigChanged(config);
                        }
                    }
                }
            break;
            default:
                final var machineName = (String) payload;
                try {
                    var log = "";
                    // Stops at end of stream or when the thread is interrupted;
                    // Thread.interrupted() also clears the interrupt flag.
                    while ((log = ((BufferedReader) source).readLine()) != null && !Thread.interrupted()) {
                        LogUtil.verbose("VmManager." + machineName, log);
                    }
                } catch (final Exception e) {
                    // A read failure ends the loop after one log entry; lines read before it have
                    // already been posted.
                    LogUtil.error("VmManager", "Exception while posting " + machineName + " output: " + e.getMessage());
                }
        };
    }
}
