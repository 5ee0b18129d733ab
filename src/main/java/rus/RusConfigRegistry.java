/*
 * Holds the privacy sandbox config JSON for the process and pushes it to listeners. register loads it
 * once: from the ROM update provider when needsSync says the last fetch is stale, otherwise from a
 * cache file, which a fetch that brings nothing also falls back on. Either way it registers
 * RomUpdateReceiver, so later updates reach RusTask; after a fetch saveConfigCache stores the JSON
 * and the fetch time. configJson, listeners and initialized are shared static state, guarded by the
 * class monitor through the synchronized methods and RusTask's synchronized block.
 */
package rus;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LogUtil;
import com.google.gson.reflect.TypeToken;
import com.oplus.privacysandbox.RusConfigUpdater;
import com.oplus.privacysandbox.rus.RusConfig;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class RusConfigRegistry {
    public static final Uri PROVIDER_URI = Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
    /**
     * Set at the start of the first register call, so later calls skip loading and only register and
     * notify their updater.
     */
    public static volatile boolean initialized = false;

    // 当前已接收的 json
    public static String configJson;

    /**
     * Raw list; RusTask casts its elements to RusConfigUpdater when it notifies them, so only such
     * objects may be added.
     */
    public static final ArrayList listeners = new ArrayList<>();

    public static synchronized void register(final Context context, final RusConfigUpdater updater) {
        if (!initialized) {
            initialized = true;

            final var currentCalendar = Calendar.getInstance();
            final var filter = new IntentFilter();

            // 注册消息receiver, 监听更新广播
            filter.addAction("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
            // RECEIVER_EXPORTED: receiver can receive messages from both inside and outside your app.
            // RECEIVER_NOT_EXPORTED: your receiver can receive messages from only inside your app.
            context.registerReceiver(new RomUpdateReceiver(), filter,
                    Context.RECEIVER_EXPORTED);
            // 需要同步时从provider获取，否则直接使用缓存
            // 注意缓存更新，需要解析json
            if (RusConfigRegistry.needsSync(context, currentCalendar)) {
                // 直接取原始数据
                queryProvider(context);
                // A query that brings nothing keeps the previous config, the cached one.
                if (RusConfigRegistry.configJson == null) {
                    RusConfigRegistry.configJson = readCacheFile(LogUtil.rusConfigCache(context.getCacheDir()));
                }
                // Runs after queryProvider, so the fetched (or else cached) JSON, or the lack of
                // both, decides whether the cache file is rewritten or deleted.
                saveConfigCache(context, currentCalendar);
            } else {
                // The cache path reads LogUtil.rusConfigCache of the cache directory; if that
                // is null, configJson keeps its current value.
                final File cacheFile = LogUtil.rusConfigCache(context.getCacheDir());
                if (cacheFile != null) {
                    RusConfigRegistry.configJson = readCacheFile(cacheFile);
                }
            }
        }

        // Every call ends here, not just the first: once a config is known, the updater is added
        // at most once and immediately receives a freshly parsed RusConfig. If there is no config,
        // the updater is neither registered nor notified.
        if (RusConfigRegistry.configJson != null) {
            final var builder = new GsonBuilder();
            builder.disableHtmlEscaping();
            final Gson gson = builder.create();
            final var json = RusConfigRegistry.configJson;
            final Object parsed = json == null ? null
                    : gson.fromJson(new StringReader(json), TypeToken.get(RusConfig.class));
            final var config = (RusConfig) parsed;
            if (!RusConfigRegistry.listeners.contains(updater))
                RusConfigRegistry.listeners.add(updater);
            updater.onConfigChanged(config);
        }
    }

    // SharedPreferences定期，相同则取本地版本
    public static boolean needsSync(final Context context, final Calendar currentCalendar) {
        // Returns true when the stored fetch time falls on another calendar day or in another
        // 8-hour block of today (hours 0-7, 8-15, 16-23). A missing time defaults to 0, the epoch,
        // so the first run always syncs. Example: last fetch at 07:50 and now 09:10 on the same
        // day gives 7/8=0 against 9/8=1, so it syncs; last fetch at 09:10 and now 15:59 gives 1
        // and 1, so the cache is used.
        final var prefs = context.getSharedPreferences(
                "rus_config_prefs", 0);

        final var lastSyncTime = prefs.getLong("last_sync_time_point", 0);
        final var lastQueryDate = Calendar.getInstance();
        lastQueryDate.setTimeInMillis(lastSyncTime);

        final var dateOnly = (Calendar) lastQueryDate.clone();
        // 比较date时，去掉时分秒
        dateOnly.set(Calendar.HOUR_OF_DAY, 0);
        dateOnly.set(Calendar.MINUTE, 0);
        dateOnly.set(Calendar.SECOND, 0);
        dateOnly.set(Calendar.MILLISECOND, 0);
        final var LocalDateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LogUtil.info("RusUtils",
                "lastQueryDate: " + LocalDateTimeFormatter.format(lastQueryDate.getTime()) +
                        ", currentDate: " +
                        LocalDateTimeFormatter.format(currentCalendar.getTime()));
        final var currentDateTimeOnly = (Calendar) currentCalendar.clone();
        currentDateTimeOnly.set(Calendar.HOUR_OF_DAY, 0);
        currentDateTimeOnly.set(Calendar.MINUTE, 0);
        currentDateTimeOnly.set(Calendar.SECOND, 0);
        currentDateTimeOnly.set(Calendar.MILLISECOND, 0);

        // 如果不是同一天，则返回true
        if (!dateOnly.equals(currentDateTimeOnly)) return true;

        // 在同一天内，如果不在同一个8小时时段就更新
        return (currentCalendar.get(Calendar.HOUR_OF_DAY)) / 8 != (lastQueryDate.get(Calendar.HOUR_OF_DAY)) / 8;
    }

    /**
     * Returns null both for an empty file and for a missing one, because File.length() reports 0
     * for a file that does not exist; read errors are logged and also give null.
     */
    public static String readCacheFile(final File cacheFile) {
        try {
            return cacheFile.length() == 0 ? null :
                    new String(Files.readAllBytes(cacheFile.toPath()),
                            StandardCharsets.UTF_8);
        } catch (final IOException e) {
            LogUtil.error("RusUtils", "Read the rus config from cache file failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Copies the xml column of the first row for the app_privacysandbox_config filter into
     * configJson without parsing it. A null or empty cursor, or any exception, leaves configJson
     * unchanged, so a failed query keeps the previous value.
     */
    public static synchronized void queryProvider(final Context context) {
        final var projection = new String[]{"version", "xml"};
        final var selection = new String[]{"app_privacysandbox_config"};
        try (var client = context.getContentResolver()
                .acquireUnstableContentProviderClient(PROVIDER_URI);
             var cursor = client.query(RusConfigRegistry.PROVIDER_URI, projection, "filtername=?", selection, null)
        ) {
            if (cursor == null || cursor.getCount() <= 0) {
                LogUtil.info("RusUtils", "The Filtrate app cursor is null !!!");
            } else {
                // read, don't parse
                final int versionIndex = cursor.getColumnIndex("version");
                final int xmlIndex = cursor.getColumnIndex("xml");
                // Moves a Cursor to a given position.
                // The cursor is “before” the first row in the query result
                cursor.moveToNext();

                RusConfigRegistry.configJson = cursor.getString(xmlIndex);
                LogUtil.info("RusUtils", "Successfully get RusConfig from provider");
            }
        } catch (final Exception e) {
            LogUtil.info("RusUtils", "We can not get Filtrate app data from provider,because of " + e.getMessage());
        }
    }

    public static void saveConfigCache(final Context context, final Calendar currentCalendar) {
        // ROM升级或者更新后，可以将新配置persist，以便cold boot时使用
        final var cacheDir = context.getCacheDir();
        // When a config is present, the file is written only if its content differs; a missing or
        // empty cache reads as null, which never equals the JSON, so the first save always writes.
        if (RusConfigRegistry.configJson != null) {
            final var cacheFile = LogUtil.rusConfigCache(cacheDir);
            if (cacheFile == null) return;
            // cache变了，则写入新json
            if (!RusConfigRegistry.configJson.equals(readCacheFile(cacheFile))) {
                try {
                    LogUtil.debug("RusUtils", "Save the rus config to cache file.");
                    Files.write(cacheFile.toPath(),
                            RusConfigRegistry.configJson.getBytes(StandardCharsets.UTF_8));
                } catch (final IOException e) {
                    LogUtil.error("RusUtils", "Save the rus config to cache file failed: " + e.getMessage());
                    // Returning here, like returning on a null cacheFile above, skips recording
                    // the sync time, so needsSync keeps comparing against the earlier fetch.
                    return;
                }
            }
        } else {
            // 将缓存文件清除
            final File cacheFile = new File(cacheDir, "rus_config");
            if (cacheFile.exists()) {
                LogUtil.debug("RusUtils", "Delete the rus config cache file.");
                cacheFile.delete();
            }
        }

        // 记录本次同步时间
        final var prefs = context.getSharedPreferences(
                "rus_config_prefs", 0);
        // apply() stores the time asynchronously; needsSync reads this key to choose between the
        // provider and the cache.
        prefs.edit().putLong("last_sync_time_point",
                currentCalendar.getTimeInMillis()).apply();
    }
}
