/*
 * Checks a database name and table list, creates the directory tree
 * <dataDir>/csv/<name>/<version>/<table>, points each table at its directory and wraps the config
 * in a PaZipParser. The fields must be set before build, and tables must hold a StorageDatabase array.
 */
package csv;

import android.content.Context;

import com.google.gson.internal.PaZipParser;
import sandbox.SandboxStorage;

import java.io.File;
import java.lang.reflect.Field;

public final class StorageConfig {

    public String name;
    public int version;
    public Object tables;
    public String path;

    public final PaZipParser build(final Context context) {
        if (SandboxStorage.isNullOrEmpty(name)) {
            throw new NullPointerException("database name is null");
        }
        // Both checks throw NullPointerException, also for an empty name or a zero-length array.
        if ((StorageDatabase[]) tables == null || ((StorageDatabase[]) tables).length == 0) {
            throw new NullPointerException("database table is null");
        }
        // 创建数据库目录
        final var dataDir = context.getDataDir();
        // For name sandbox and version 1 this gives csv/sandbox/1 under the data directory;
        // existing directories are reused, so build can run again over the same tree.
        var databaseDir = new File(dataDir,
                String.join(File.separator, "csv", name, version + ""));
        if (!databaseDir.exists()) {
            if (!databaseDir.mkdirs()) {
                throw new RuntimeException(
                        "mkdirs failed :" + databaseDir.getAbsolutePath());
            }
        }
        for (final var storageTable : (StorageDatabase[]) tables) {
            // 创建表对应的csv目录
            var storeDir = new File(databaseDir, storageTable.tableName);
            if (!storeDir.exists()) {
                if (!storeDir.mkdirs()) {
                    throw new RuntimeException(
                            "mkdirs failed :" + storeDir.getAbsolutePath());
                }
            }
            // 通过反射写入表的目录字段
            try {
                // Sets the table's field c by name, so renaming that field makes build throw at
                // runtime.
                final Field mDirectoryField = StorageDatabase.class.getDeclaredField("c");
                mDirectoryField.setAccessible(true);
                mDirectoryField.set(storageTable, storeDir.getAbsolutePath());
            } catch (final NoSuchFieldException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        this.path = databaseDir.getAbsolutePath();
        return new PaZipParser(this);
    }

}
