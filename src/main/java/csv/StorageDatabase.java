/*
 * Stores a table as a directory of files, one entity per file, each holding the entity's Gson JSON
 * followed by a newline. update without a filter inserts a new randomly named file; with a filter
 * it overwrites every matching file. delete and query scan all files and apply the filter. During
 * any scan, files that decode to null or fail JSON parsing are deleted, while I/O errors only skip
 * the file. The directory c must be set by StorageConfig.build before any operation.
 */
package csv;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.storage.csv.TableApi;
import sandbox.SandboxStorage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * CSV数据库表，提供实体的增删改查功能
 * 每张表对应一个csv目录，里面有很多csv文件
 */
public final class StorageDatabase implements TableApi {

    /**
     * The result of File.delete is ignored, so a file that cannot be removed stays and is scanned
     * again next time.
     */
    public static void deleteFile(final String filePath) {
        final var file = new File(filePath);
        file.delete();
    }

    /**
     * Files.newOutputStream with no options creates or truncates the file, so the entity replaces
     * any earlier content; a write error is thrown on as an UncheckedIOException.
     */
    public static void writeFile(final String entity, final String filePath) {
        try (final var writer = new BufferedWriter(new OutputStreamWriter(
                Files.newOutputStream(Paths.get(filePath)), UTF_8))) {
            // writer.write写入字符串
            // writer需要flush
            writer.write(entity);
            writer.newLine();
            writer.flush();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 一个表有一张表名
     */
    public final String tableName;
    /**
     * Supplies the long used as the file name for inserts; it can be negative, giving a name such
     * as -42.csv.
     */
    public final SecureRandom random = new SecureRandom();
    // 表对应的csv目录，由StorageConfig按字段名反射写入
    public String c;

    public StorageDatabase(final String tableName) {
        if (SandboxStorage.isNullOrEmpty(tableName)) {
            throw new NullPointerException("table name is null");
        }
        this.tableName = tableName;
    }

    /**
     * Synchronized on the table instance, so update, delete and query on one table run one at a
     * time.
     */
    @Override
    public final synchronized void update(
            final Object entity,
            final EntityFilter and,
            final Class tableClass) {
        // A null entity writes nothing, yet a call made through the proxy still triggers a
        // listener pass.
        if (entity == null) return;
        final var gson = new Gson();
        final var entityString = gson.toJson(entity);
        // With a filter, update only rewrites existing matches; if nothing matches, nothing is
        // inserted.
        if (and != null) {
            final var csvFiles = LogUtil.csvFiles(c);
            for (final var filePath : csvFiles) {
                try (final var fileInputStream = Files.newInputStream(Paths.get(filePath))) {
                    final var currentEntity = gson.fromJson(
                            new InputStreamReader(fileInputStream, UTF_8),
                            tableClass);
                    // An empty file makes Gson return null; the file is treated as corrupt and
                    // removed.
                    if (currentEntity == null) {
                        LogUtil.info(tableName, "file: " + filePath + " object: " + currentEntity);
                        deleteFile(filePath);
                    } else if (and.matches(currentEntity)) {
                        writeFile(entityString, filePath);
                    }
                } catch (final IOException ignore) {
                } catch (final JsonSyntaxException e) {
                    LogUtil.info(tableName, "file: " + filePath + " error: " + e.getMessage());
                    deleteFile(filePath);
                }
            }
        } else {
            // 无过滤条件时，写入一个随机命名的新csv文件
            writeFile(entityString,
                    new File(c, random.nextLong() + ".csv").getAbsolutePath());
        }
    }

    @Override
    public final synchronized void delete(
            final EntityFilter and,
            final Class tableClass) {
        final var csvFiles = LogUtil.csvFiles(c);
        if (csvFiles.isEmpty()) return;
        final var gson = new Gson();
        Object currentEntity = null;
        for (final var filePath : csvFiles) {
            // A null filter removes every file without decoding it.
            if (and == null) {
                deleteFile(filePath);
                continue;
            }
            try (final var fileInputStream = Files.newInputStream(Paths.get(filePath))) {
                currentEntity = gson.fromJson(
                        new InputStreamReader(fileInputStream, UTF_8),
                        tableClass);
                if (currentEntity == null) {
                    LogUtil.info(tableName, "file: " + filePath + " object: " + currentEntity);
                    deleteFile(filePath);
                } else if (and.matches(currentEntity)) {
                    deleteFile(filePath);
                }
            } catch (final IOException ignore) {
            } catch (final JsonSyntaxException e) {
                LogUtil.info(tableName, "file: " + filePath + " error: " + e.getMessage());
                deleteFile(filePath);
            }
        }
    }

    // 按过滤条件查询实体，and为null时返回全部
    @Override
    public final synchronized List query(
            final EntityFilter and,
            final Class tableClass) {
        final var list = new ArrayList();
        final var csvFiles = LogUtil.csvFiles(c);
        // An empty directory gives an empty list, never null.
        if (csvFiles.isEmpty()) return list;
        final var gson = new Gson();

        Object currentEntity = null;
        for (final var filePath : csvFiles) {
            // The stream is closed after each file by try-with-resources.
            try (final var fileInputStream = Files.newInputStream(Paths.get(filePath))) {
                currentEntity = gson
                        .fromJson(new InputStreamReader(fileInputStream, UTF_8), tableClass);
                if (currentEntity == null) {
                    LogUtil.info(tableName, "file: " + filePath + " object: " + currentEntity);
                    deleteFile(filePath);
                } else if (and == null) {
                    list.add(currentEntity);
                } else if (and.matches(currentEntity)) {
                    list.add(currentEntity);
                }
            } catch (final IOException ignore) {
            } catch (final JsonSyntaxException e) {
                LogUtil.info(tableName, "file: " + filePath + " error: " + e.getMessage());
                deleteFile(filePath);
            }
        }
        return list;
    }
}
