/*
 * Provides one lazily built SandboxBinderCallback per process, backed by the CSV storage in the
 * csv package, and a null-or-empty string check that the package shares. The abstract methods
 * leave entity reflection and support checks to subclasses.
 */
package sandbox;

import android.content.Context;

import com.oplus.privacysandbox.SandboxBinderCallback;
import com.oplus.privacysandbox.utils.dataoncommon.entity.BigDataEntity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import csv.StorageConfig;
import csv.StorageDatabase;

public abstract class SandboxStorage {

    public static volatile boolean initialized;

    public static volatile SandboxBinderCallback database;

    public static SandboxBinderCallback getDatabase(final Context context) {
        // Double-checked locking: the volatile field lets the first, unlocked check see only a
        // fully built instance, and the second check inside the lock stops two threads from
        // building it twice.
        if (SandboxStorage.database == null) {
            synchronized (SandboxStorage.class) {
                if (SandboxStorage.database == null) {
                    final var storageConfig = new StorageConfig();
                    storageConfig.name = "sandbox";
                    storageConfig.version = 1;
                    storageConfig.tables = new StorageDatabase[]{
                            new StorageDatabase("pa"),
                            new StorageDatabase("paPermission"),
                            new StorageDatabase("paDeprecated")
                    };
                    // Creates csv/sandbox/1/<table> under the app data directory for the three
                    // tables and throws if a directory cannot be made; database then stays null,
                    // so a later call tries again.
                    final var paZipParser = storageConfig.build(context);
                    SandboxStorage.database = new SandboxBinderCallback(paZipParser);
                }
            }
        }
        return SandboxStorage.database;
    }

    public static boolean isNullOrEmpty(final String str) {
        return str == null || str.isEmpty();
    }

    public abstract Method getFieldMethod(final Class entityClass, Field field);

    public abstract Constructor getConstructor(final Class entityClass);

    public abstract BigDataEntity getBigDataEntity();

    public abstract String[] getFieldNames(final Class clazz);

    public abstract boolean isSupported(final Class clazz);
}
