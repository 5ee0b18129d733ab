/*
 * Reads and checks a signed package archive, and the same class also fills a few unrelated helper
 * roles. For archive work, a constructor records the path after confirming it opens as a ZIP.
 * parseZipFile then finds the end of central directory, the central directory and the sign or
 * certificate area, and caches their offsets in parsedData. verifySignature calls parseZipFile and
 * then runs a chain of checks; any failed step returns false. The chain checks a certificate
 * against built-in root keys, matches its subject fields to the caller and to digests taken from
 * the archive, and for the newer layout verifies a signature over computeDigest. The other roles
 * compile a regex from a dictionary, look up storage tables, report install results to a callback,
 * and create objects for Gson from a Class held in source.
 */
package com.google.gson.internal;

import android.content.Context;
import android.content.res.AssetManager;

import app.privacy.internal.PaInstallManager;

import com.google.gson.Gson;
import com.oplus.privacysandbox.CallerInfo;
import com.oplus.privacysandbox.IInstallCallback;
import com.oplus.privacysandbox.PAInfo;
import com.oplus.privacysandbox.R;
import com.oplus.privacysandbox.zip.PermissionConfig;
import com.oplus.privacysandbox.zip.SignatureAlgorithm;

import manifest.ApplicationInfo;
import manifest.ManifestParser;

import csv.StorageConfig;
import csv.StorageDatabase;

import layout.OldZipLayout;
import layout.ZipLayout;

import text.NonAsciiPredicate;

import sandbox.SandboxStorage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Holds one of several unrelated roles, picked by the constructor and recorded in format, and the
 * meaning of source and parsedData follows that role. With format 2, source is a Context and
 * parsedData is the compiled range Pattern, or null. With format 3, source is a StorageDatabase[]
 * and parsedData is the database path. With format 7, source is the archive path and parsedData
 * an OldZipLayout. With format 8 or other path formats, source is the archive path and parsedData
 * a ZipLayout. Methods cast these fields without checking, so calling a method meant for another
 * role throws ClassCastException.
 */
public final class PaZipParser implements ObjectConstructor {
    /**
     * Picks the role and, in parseZipFile, verifySignature, getRootPublicKey and indexOfMagic, the
     * branch. Format 7 reads the older layout; every other value takes the default branch.
     */
    public final int format;
    /**
     * Its type depends on the role: a path string, a Context, a StorageDatabase array or a Class.
     * Each method casts it to the type its role needs.
     */
    public Object source;
    /**
     * For archive roles this holds the layout that parseZipFile caches. While it is null, the
     * layout-reading methods cannot work; once it is set, parseZipFile skips parsing.
     */
    public Object parsedData;

    /**
     * Install-callback role. onInstallFailed and onInstallSucceeded cast parsedData to
     * PaInstallManager. onInstallFailed also deletes the file named by source. Neither method
     * reads format, so any value may be passed.
     */
    public PaZipParser(Object installer, Serializable archivePath, int format) {
        this.format = format;
        parsedData = installer;
        source = archivePath;
    }

    /**
     * Uses format 6 and leaves both fields null. construct casts source to Class, so source must
     * be set before construct is called.
     */
    public PaZipParser() {
        this.format = 6;
    }

    /**
     * Table-lookup role. findEntry scans the array stored in source. The path is kept in
     * parsedData and no method shown here reads it.
     */
    public PaZipParser(StorageConfig result) {
        this.format = 3;
        this.parsedData = result.path;
        this.source = (StorageDatabase[]) result.tables;
    }

    /**
     * Archive role. parsedData stays null, so the first call to parseZipFile does the real layout
     * parsing. Format 8 and all other values store the same path; only the log tag differs.
     */
    public PaZipParser(String archivePath, int format) throws IOException {
        this.format = format;
        if (format != 8) {
            this.source = archivePath;
            // Opening with mode 1 (ZipFile.OPEN_READ) and closing at once makes a missing or
            // non-ZIP file fail the constructor with an IOException, before any later parsing.
            new ZipFile(new File(archivePath), 1, StandardCharsets.UTF_8).close();
            LogUtil.info("OldZipParser", "OldZipParser: " + ((String) this.source));
        } else {
            this.source = archivePath;
            new ZipFile(new File(archivePath), 1, StandardCharsets.UTF_8).close();
            LogUtil.info("ZipFileParser", "ZipFileParser: " + ((String) this.source));
        }
    }

    /**
     * Builds one alternation regex from a list of lines and stores the compiled Pattern in
     * parsedData. The lines come first from the dictionary entry in the package at pkgName, or
     * else from the bundled dictionary.txt asset. For example, lines "foo" and "bar" give the
     * pattern "foo|bar". parsedData stays null when neither source can be read or the joined rule
     * is empty or rejected.
     */
    public PaZipParser(Context context, String pkgName) {
        this.format = 2;
        this.source = context;
        String str = null;
        LogUtil.info("PAReturnCheck", "zipPath: " + pkgName);
        List<String> lines = null;
        // the dictionary inside the package takes precedence over the bundled asset
        try (ZipFile zipFile = new ZipFile(pkgName)) {
            ZipEntry entry = zipFile.getEntry("dictionary");
            // A missing entry leaves lines null, which sends control to the asset fallback below.
            // It is not treated as an error.
            if (entry == null) {
                LogUtil.warn("PAReturnCheck", "dictionary in pa.zip not found");
            } else {
                BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry), StandardCharsets.UTF_8));
                lines = readLines(bufferedReader2);
                bufferedReader2.close();
            }
        } catch (Exception e2) {
            // Any failure to open the package or read the entry also resets lines to null, so a
            // broken package falls back to the asset exactly as a missing entry does.
            ExceptionLogger.log(e2, new StringBuilder("readFromAsset error: "), "PAReturnCheck");
            lines = null;
        }
        // The asset is read only when the package gave no list. A list that was read but is empty
        // is kept and never replaced by the asset.
        if (lines == null) {
            AssetManager assets = ((Context) this.source).getAssets();
            try (InputStream open = assets.open("dictionary.txt");
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(open, StandardCharsets.UTF_8))) {
                lines = readLines(bufferedReader);
            } catch (Exception e) {
                ExceptionLogger.log(e, new StringBuilder("readFromAsset error: "), "PAReturnCheck");
                lines = null;
            }
        }
        if (lines != null) {
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                sb.append(line);
                sb.append('|');
            }
            // Drops the separator added after the last line, so "foo|bar|" becomes "foo|bar". A
            // trailing '|' would add an empty alternative that matches at every position.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            String sb2 = sb.toString();
            // If the predicate matches any char in the joined rule, the whole rule is dropped, not
            // just the offending line, and parsedData stays null.
            if (sb2.chars().anyMatch(new NonAsciiPredicate())) {
                LogUtil.warn("PAReturnCheck", "range rule has non-ascii char, ignore.");
            } else {
                LogUtil.info("PAReturnCheck", "range rule: ".concat(sb2));
                str = sb2;
            }
        }
        // An empty joined string, from an empty list or a single empty line, is not compiled. This
        // keeps parsedData null instead of holding a pattern that matches everything.
        if (str != null && !str.isEmpty()) {
            this.parsedData = Pattern.compile(str);
        }
    }

    /**
     * Returns 0 after deleting the file. It returns 65537 when File.delete fails, which includes a
     * path that does not exist. It returns 65543 when the path has no parent part, such as a bare
     * "pa.zip"; in that case the file itself has already been deleted.
     */
    public static int deleteFile(String archivePath) {
        LogUtil.debug("FileWriter", "Delete " + archivePath);
        File file = new File(archivePath);
        if (!file.delete()) {
            LogUtil.warn("FileWriter", "Delete " + archivePath + " failed.");
            return 65537;
        }
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            LogUtil.warn("FileWriter", "Parent file is null.");
            return 65543;
        }
        // File.delete removes a directory only when it is empty. So the parent goes away only if
        // the archive was its last entry, and failure here is ignored.
        parentFile.delete();
        return 0;
    }

    /**
     * Loads the second trust anchor for verifySignature. Any failure to read or parse the resource
     * returns null, which makes the debug check fail there.
     */
    public static PublicKey getDebugRootPublicKey(Context context) {
        try {
            InputStream openRawResource = context.getResources().openRawResource(R.raw.debug_root_cert);
            return ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(openRawResource)).getPublicKey();
        } catch (Exception e) {
            LogUtil.info("ZipFileParser", "getDebugRootPublickKey Exception :" + e.getMessage());
            return null;
        }
    }

    /**
     * Collects lines without their terminators until readLine returns null. It returns an empty
     * list for empty input. The reader is not closed here; callers close it.
     */
    public static ArrayList readLines(BufferedReader bufferedReader) throws IOException {
        ArrayList arrayList = new ArrayList();
        while (true) {
            String readLine = bufferedReader.readLine();
            if (readLine == null) {
                return arrayList;
            }
            arrayList.add(readLine);
        }
    }

    /**
     * Creates an instance of the Class held in source through Gson's UnsafeAllocator, which does
     * not run a constructor. Any failure is wrapped in a RuntimeException that keeps the original
     * exception as its cause.
     */
    @Override
    public final Object construct() {
        try {
            return UnsafeAllocator.INSTANCE.newInstance((Class) this.source);
        } catch (Exception e) {
            Class cls = (Class) this.source;
            throw new RuntimeException("Unable to create instance of " + cls + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e);
        }
    }

    /**
     * Reads the signing certificate stored in the sign area. It needs parseZipFile to have cached
     * a ZipLayout first. If parsedData is still null, the field access throws
     * NullPointerException, which the catch below turns into a null result.
     */
    public final X509Certificate readCertificate() {
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile((String) this.source, "r");
            try {
                FileChannel channel = randomAccessFile.getChannel();
                // Skips the 6-byte header of the certificate block. parseZipFile computes
                // certOffset so that it points at this header, just past the signature bytes.
                randomAccessFile.seek(((ZipLayout) this.parsedData).certOffset + 6);
                ByteBuffer allocate = ByteBuffer.allocate(((ZipLayout) this.parsedData).certLength - 6);
                // A single read may fill less than the buffer. After flip, limit equals the bytes
                // actually read, and only those bytes are handed to the certificate parser.
                channel.read(allocate);
                ((Buffer) allocate).flip();
                allocate.order(ByteOrder.LITTLE_ENDIAN);
                X509Certificate x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(allocate.array(), 0, allocate.limit()));
                randomAccessFile.close();
                return x509Certificate;
            } catch (Throwable th) {
                try {
                    randomAccessFile.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (Exception e) {
            // Any I/O, parse or layout failure returns null. verifySignature calls getPublicKey on
            // this result inside its own try, so a null also ends that check with false.
            ExceptionLogger.log(e, new StringBuilder("get certificate failed: "), "ZipFileParser");
            return null;
        }
    }

    /**
     * Hashes the archive as if the sign area were absent. It covers three ranges: the content
     * before signOffset, the central directory from cdOffset up to eocdOffset, and the EOCD record
     * with its central directory offset field rewritten to signOffset. Returns null on any
     * failure.
     */
    public final byte[] computeDigest(String algorithm) {
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile((String) this.source, "r");
            MessageDigest instance = MessageDigest.getInstance(algorithm);
            byte[] bArr = new byte[8192];
            randomAccessFile.seek(0L);
            int i = 0;
            // The pointer runs from 0 up to signOffset, so every byte before the sign area is
            // hashed and the sign area itself is skipped.
            while (randomAccessFile.getFilePointer() < ((ZipLayout) this.parsedData).signOffset) {
                // The chunk is the smaller of 8192 and the bytes left in contentLength. For
                // example, contentLength 10000 gives one chunk of 8192 and then one of 1808.
                int i2 = ((ZipLayout) this.parsedData).contentLength - i < 8192 ? ((ZipLayout) this.parsedData).contentLength - i : 8192;
                i += randomAccessFile.read(bArr, 0, i2);
                instance.update(bArr, 0, i2);
            }
            // Jumps over the sign area, which lies between signOffset and cdOffset, and hashes the
            // central directory in the same chunked way, bounded by cdLength.
            randomAccessFile.seek(((ZipLayout) this.parsedData).cdOffset);
            int i3 = 0;
            while (randomAccessFile.getFilePointer() < ((ZipLayout) this.parsedData).eocdOffset) {
                int i4 = ((ZipLayout) this.parsedData).cdLength - i3 < 8192 ? ((ZipLayout) this.parsedData).cdLength - i3 : 8192;
                i3 += randomAccessFile.read(bArr, 0, i4);
                instance.update(bArr, 0, i4);
            }
            // The EOCD buffer spans from eocdOffset to the end of the file, including any archive
            // comment. parseZipFile passes that byte count as the last ZipLayout argument, which
            // its log labels eocdLength.
            randomAccessFile.seek(((ZipLayout) this.parsedData).eocdOffset);
            ByteBuffer allocate = ByteBuffer.allocate(((ZipLayout) this.parsedData).eocdLength);
            FileChannel channel = randomAccessFile.getChannel();
            channel.read(allocate);
            allocate.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) allocate).position(16);
            // the central directory offset in the EOCD is replaced by the sign block offset
            allocate.putInt(16, ((ZipLayout) this.parsedData).signOffset);
            // Hashes the whole EOCD backing array after the absolute putInt at byte 16. The
            // little-endian order set above makes that write use the ZIP byte order.
            instance.update(allocate.array(), 0, ((ZipLayout) this.parsedData).eocdLength);
            channel.close();
            return instance.digest();
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("getDigest exception : "), "ZipFileParser");
            return null;
        }
    }

    /**
     * Returns -1 when there is no Manifest.xml or the archive cannot be opened. It returns 2 when
     * Manifest.xml exists, and 1 when libs/arm64-v8a/libentry.so exists as well.
     */
    public final int getZipType() {
        int i = -1;
        try {
            ZipFile zipFile = new ZipFile((String) this.source);
            try {
                ZipEntry entry = zipFile.getEntry("Manifest.xml");
                if (entry == null) {
                    zipFile.close();
                    return -1;
                }
                entry.clone();
                // The libentry.so probe runs only after Manifest.xml is found, so an archive
                // holding only the library still counts as -1.
                i = 2;
                ZipEntry entry2 = zipFile.getEntry("libs/arm64-v8a/libentry.so");
                if (entry2 != null) {
                    entry2.clone();
                    i = 1;
                }
                zipFile.close();
            } catch (Throwable th) {
                try {
                    zipFile.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (IOException e) {
            LogUtil.logException("ZipFileParser", e);
        }
        LogUtil.info("ZipFileParser", "type = " + i);
        return i;
    }

    /**
     * Runs Manifest.xml through a SAX parse with ManifestParser as the handler and returns the
     * handler's current object as the ApplicationInfo. It returns null when the entry is missing
     * or the parse fails.
     */
    public final ApplicationInfo parseManifest() {
        ApplicationInfo rawManifest = null;
        try (ZipFile zipFile = new ZipFile((String) this.source)) {
            ZipEntry entry = zipFile.getEntry("Manifest.xml");
            if (entry == null) {
                LogUtil.warn("ZipFileParser", "no Manifest.xml found");
                return null;
            }
            InputStream inputStream = zipFile.getInputStream(entry);
            SAXParserFactory newInstance = SAXParserFactory.newInstance();
            // Turns off external general and parameter entities before the parser is built, so
            // entity references in Manifest.xml are not resolved from outside the archive.
            newInstance.setFeature("http://xml.org/sax/features/external-general-entities", false);
            newInstance.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser newSAXParser = newInstance.newSAXParser();
            ManifestParser handler = new ManifestParser();
            newSAXParser.parse(inputStream, handler);
            // The result is assigned before the stream is closed. If closing then throws, the
            // catch still returns this parsed value rather than null.
            rawManifest = (ApplicationInfo) handler.current;
            inputStream.close();
            return rawManifest;
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("Get the entry (Manifest.xml) failed, "), "ZipFileParser");
            return rawManifest;
        }
    }

    /**
     * Maps permission.json onto PermissionConfig with Gson. It returns null when the entry is
     * missing, when Gson yields null (for example for an empty entry), or when opening or parsing
     * throws before a value is assigned.
     */
    public final PermissionConfig getPermissionConfig() {
        LogUtil.debug("ZipFileParser", "getPermissionConfig() enter.");
        PermissionConfig permissionConfig = null;
        try (ZipFile zipFile = new ZipFile((String) this.source)) {
            ZipEntry entry = zipFile.getEntry("permission.json");
            if (entry == null) {
                LogUtil.debug("ZipFileParser", "There is not permission.json in zip file.");
                return null;
            }
            InputStream inputStream = zipFile.getInputStream(entry);
            // The reader decodes as UTF-8 explicitly, so the result does not depend on the
            // platform default charset.
            permissionConfig = new Gson().fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), PermissionConfig.class);
            if (permissionConfig == null) {
                LogUtil.info("ZipFileParser", "The permission config is invalid.");
            }
            inputStream.close();
            return permissionConfig;
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("Get the entry failed, "), "ZipFileParser");
            return permissionConfig;
        }
    }

    /**
     * Format 7 trusts old_root_cert and every other format trusts product_root_cert. A resource or
     * parse failure returns null, which verifySignature treats as a failed check.
     */
    public final PublicKey getRootPublicKey(Context context) {
        switch (this.format) {
            case 7:
                try {
                    InputStream openRawResource = context.getResources().openRawResource(R.raw.old_root_cert);
                    return ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(openRawResource)).getPublicKey();
                } catch (Exception e) {
                    LogUtil.info("OldZipParser", "getRootPublickKey Exception :" + e.getMessage());
                    return null;
                }
            default:
                try {
                    InputStream openRawResource2 = context.getResources().openRawResource(R.raw.product_root_cert);
                    return ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(openRawResource2)).getPublicKey();
                } catch (Exception e2) {
                    LogUtil.info("ZipFileParser", "getRootPublickKey Exception :" + e2.getMessage());
                    return null;
                }
        }
    }

    /**
     * Returns the first table in the source array whose name equals tableName, so with duplicate
     * names the earliest one wins. It returns null when no table matches. A name that
     * SandboxStorage.isNullOrEmpty accepts returns null without scanning.
     */
    public final StorageDatabase findEntry(String tableName) {
        if (SandboxStorage.isNullOrEmpty(tableName)) {
            return null;
        }
        // Needs the format 3 role. In any other role the cast to StorageDatabase[] throws
        // ClassCastException.
        for (StorageDatabase storageDatabase : (StorageDatabase[]) this.source) {
            if (storageDatabase.tableName.equals(tableName)) {
                return storageDatabase;
            }
        }
        return null;
    }

    /**
     * Runs in the install-callback role. It removes the archive at source first, ignoring the
     * result code of deleteFile, and then reports the error code and message to the registered
     * IInstallCallback.
     */
    public final void onInstallFailed(Integer errorCode, String errMsg) {
        // Deletion happens before the callback, so the archive is gone whether or not the callback
        // succeeds.
        deleteFile((String) this.source);
        LogUtil.warn("Sandbox", "Failed to install PA, error code: " + errorCode + ", error msg: " + errMsg);
        // LogUtil.toErrorCode converts the Integer before it reaches onError. An exception from
        // the callback is logged with the caller name and not rethrown.
        try {
            ((IInstallCallback) ((PaInstallManager) parsedData).listeners).onError(LogUtil.toErrorCode(errorCode), errMsg);
        } catch (Exception e) {
            LogUtil.warn("Sandbox", "Failed to invoke the error callback of the " + ((CallerInfo) ((PaInstallManager) parsedData).captured).name + ".");
        }
    }

    /**
     * Reports success to the same callback as onInstallFailed. It does not touch the archive, and
     * a throwing callback is only logged.
     */
    public final void onInstallSucceeded(PAInfo paInfo) {
        LogUtil.info("Sandbox", "Successfully installed the PA: {" + paInfo.appId + "/" + paInfo.PAId + " : " + paInfo.versionName + " }");
        try {
            ((IInstallCallback) ((PaInstallManager) parsedData).listeners).onSuccess(paInfo);
        } catch (Exception e) {
            LogUtil.warn("Sandbox", "Failed to invoke the success callback of the " + ((CallerInfo) ((PaInstallManager) parsedData).captured).name + ".");
        }
    }

    /**
     * Fills parsedData with the offsets that the digest and certificate code needs, and returns
     * false when a required marker is missing or reading fails. Format 7 builds an OldZipLayout
     * and the default branch builds a ZipLayout.
     */
    public final boolean parseZipFile() {
        switch (this.format) {
            case 7:
                // A cached layout makes later calls return true without rereading the file.
                // Parsing again would require parsedData to be cleared first.
                if (((OldZipLayout) this.parsedData) != null) {
                    LogUtil.info("OldZipParser", "the zip file already parsed, " + ((String) this.source));
                    return true;
                }
                try {
                    RandomAccessFile randomAccessFile = new RandomAccessFile((String) this.source, "r");
                    try {
                        FileChannel channel = randomAccessFile.getChannel();
                        ByteBuffer allocate = ByteBuffer.allocate(22);
                        allocate.order(ByteOrder.LITTLE_ENDIAN);
                        // The first window covers the last 22 bytes, the minimum EOCD size. For a
                        // file shorter than 22 bytes this start is negative, seek throws
                        // IOException, and the method returns false.
                        int length = (int) (randomAccessFile.length() - 22);
                        int i = 4;
                        int i2 = -1;
                        int i3;
                        // scan backwards for the end of central directory record
                        while (true) {
                            // i counts the file bytes already scanned. It starts at 4 and grows by
                            // read - 4 per window, so the search stops once it has covered the
                            // file's length without a match.
                            if (i >= randomAccessFile.length()) {
                                i3 = -1;
                                break;
                            }
                            randomAccessFile.seek(length);
                            ((Buffer) allocate).position(0);
                            int read = channel.read(allocate);
                            i += read - 4;
                            // Returns the match offset within this window, counted from the window
                            // start. Adding the window start turns it into an absolute file
                            // offset.
                            i2 = indexOfMagic(allocate, read, 101010256);
                            if (i2 >= 0) {
                                i2 += length;
                                randomAccessFile.seek(i2);
                                ByteBuffer allocate2 = ByteBuffer.allocate(22);
                                channel.read(allocate2);
                                ((Buffer) allocate2).flip();
                                allocate2.order(ByteOrder.LITTLE_ENDIAN);
                                // Bytes 16 to 19 of the EOCD record hold the central directory
                                // offset. This value bounds the certificate search below.
                                i3 = allocate2.getInt(16);
                                break;
                            } else {
                                // Each window moves back 18 bytes, 4 fewer than its size, so
                                // neighbouring windows overlap by 4 bytes and a marker crossing a
                                // window edge is still found. For a 100-byte file the windows
                                // start at 78, then 60, and share bytes 78 to 81.
                                length -= 18;
                            }
                        }
                        if (i2 < 0) {
                            LogUtil.warn("OldZipParser", "invalid ZIP file, no EOCD flag");
                            randomAccessFile.close();
                            return false;
                        }
                        // Measures the EOCD span as everything from its start to the end of the
                        // file, comment included.
                        int length2 = (int) (randomAccessFile.length() - i2);
                        ByteBuffer allocate3 = ByteBuffer.allocate(4096);
                        allocate3.order(ByteOrder.LITTLE_ENDIAN);
                        // The first 4096-byte window ends at the central directory. When cdOffset
                        // is 4096 or less, the search starts at 0.
                        int i4 = i3 > 4096 ? i3 - 4096 : 0;
                        int i6 = 4;
                        int i5 = -1;
                        // scan backwards from the central directory for the certificate block
                        while (true) {
                            if (i6 >= i3) {
                                break;
                            }
                            randomAccessFile.seek(i4);
                            ((Buffer) allocate3).position(0);
                            int read2 = channel.read(allocate3);
                            i6 += read2 - 4;
                            // Reports the match nearest the end of the window, so the certificate
                            // marker found is the one closest to the central directory.
                            i5 = indexOfMagic(allocate3, read2, 84233040);
                            if (i5 < 0) {
                                // Windows step back 4092 bytes, overlapping by 4. For example,
                                // with cdOffset 10000 the windows start at 5904, then 1812, then
                                // 0. The loop stops once i6 reaches cdOffset, so a cdOffset of 4
                                // or less finds nothing.
                                if (i4 <= 4092) {
                                    i4 = 0;
                                } else {
                                    i4 -= 4092;
                                }
                            } else {
                                i5 += i4;
                                break;
                            }
                        }
                        if (i5 < 0) {
                            LogUtil.warn("OldZipParser", "invalid PA file, no CERT flag");
                            randomAccessFile.close();
                            return false;
                        }
                        // Caches the layout. From here on, parseZipFile returns true at once, and
                        // the format 7 checks in verifySignature read their offsets from this
                        // object.
                        this.parsedData = new OldZipLayout(i5, i3, i2, length2);
                        randomAccessFile.close();
                        LogUtil.info("OldZipParser", "parse zip file success");
                        return true;
                    } catch (Throwable th) {
                        try {
                            randomAccessFile.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                } catch (Exception e) {
                    ExceptionLogger.log(e, new StringBuilder("parse zip file failed: "), "OldZipParser");
                    return false;
                }
            default:
                // Same caching rule as the format 7 branch: a ZipLayout already in parsedData
                // means no file access.
                if (((ZipLayout) this.parsedData) != null) {
                    LogUtil.info("ZipFileParser", "the zip file already parsed, " + ((String) this.source));
                    return true;
                }
                try {
                    RandomAccessFile randomAccessFile2 = new RandomAccessFile((String) this.source, "r");
                    try {
                        FileChannel channel2 = randomAccessFile2.getChannel();
                        ByteBuffer allocate4 = ByteBuffer.allocate(22);
                        allocate4.order(ByteOrder.LITTLE_ENDIAN);
                        int length3 = (int) (randomAccessFile2.length() - 22);
                        int i7 = 4;
                        int i8 = -1;
                        int cdOffset;
                        while (true) {
                            if (i7 >= randomAccessFile2.length()) {
                                cdOffset = -1;
                                break;
                            }
                            randomAccessFile2.seek(length3);
                            ((Buffer) allocate4).position(0);
                            int read3 = channel2.read(allocate4);
                            i7 += read3 - 4;
                            i8 = indexOfMagic(allocate4, read3, 101010256);
                            if (i8 >= 0) {
                                i8 += length3;
                                randomAccessFile2.seek(i8);
                                ByteBuffer eocd = ByteBuffer.allocate(22);
                                channel2.read(eocd);
                                ((Buffer) eocd).flip();
                                eocd.order(ByteOrder.LITTLE_ENDIAN);
                                cdOffset = eocd.getInt(16);
                                break;
                            } else {
                                length3 -= 18;
                            }
                        }
                        if (i8 < 0) {
                            LogUtil.warn("ZipFileParser", "invalid ZIP file, no EOCD flag");
                            randomAccessFile2.close();
                            return false;
                        }
                        int length4 = (int) (randomAccessFile2.length() - i8);
                        // the 12 bytes before the central directory hold the sign area size and its magic
                        channel2.position(cdOffset - 12);
                        // The 12-byte trailer is read as an 8-byte little-endian size followed by
                        // a 4-byte marker. If cdOffset is below 12, setting the position throws
                        // IllegalArgumentException, which is caught and returns false.
                        ByteBuffer allocate5 = ByteBuffer.allocate(12);
                        allocate5.order(ByteOrder.LITTLE_ENDIAN);
                        channel2.read(allocate5);
                        ((Buffer) allocate5).flip();
                        long j = allocate5.getLong();
                        // The marker must match exactly. Otherwise the archive is rejected before
                        // any sign area offset is computed.
                        if (allocate5.getInt() != 117787472) {
                            LogUtil.warn("ZipFileParser", "parse zip file failed, do not found dev cert magic");
                            randomAccessFile2.close();
                            return false;
                        }
                        // The sign area holds j bytes and ends where the 12-byte trailer starts.
                        // For example, cdOffset 50000 and j 3000 give signOffset 46988, with the
                        // trailer at 49988 to 49999.
                        int i9 = (int) ((cdOffset - j) - 12);
                        if (i9 < 0) {
                            LogUtil.warn("ZipFileParser", "invalid PA file, no Sign Area");
                            randomAccessFile2.close();
                            return false;
                        }
                        // The sign area begins with a 4-byte signature length and a 2-byte
                        // algorithm code. verifySignature reads the same 6 bytes when it checks
                        // the signature.
                        channel2.position(i9);
                        ByteBuffer allocate6 = ByteBuffer.allocate(6);
                        allocate6.order(ByteOrder.LITTLE_ENDIAN);
                        channel2.read(allocate6);
                        ((Buffer) allocate6).flip();
                        // The certificate block follows the header and the signature bytes.
                        // Continuing the example, a signature length of 256 gives certOffset 46988
                        // + 6 + 256 = 47250.
                        int i10 = allocate6.getInt() + (i9 + 6);
                        LogUtil.info("ZipFileParser", "eocdOffset: " + i8 + " eocdLength: " + length4 + " cdOffset: " + cdOffset + " signOffset: " + i9 + " certOffset: " + i10);
                        this.parsedData = new ZipLayout(i9, i10, cdOffset, i8, length4);
                        randomAccessFile2.close();
                        LogUtil.info("ZipFileParser", "parse zip file success");
                        return true;
                    } catch (Throwable th3) {
                        try {
                            randomAccessFile2.close();
                        } catch (Throwable th4) {
                            th3.addSuppressed(th4);
                        }
                        throw th3;
                    }
                } catch (Exception e2) {
                    ExceptionLogger.log(e2, new StringBuilder("parse zip file failed: "), "ZipFileParser");
                    return false;
                }
        }
    }

    /**
     * Scans the first i bytes of the buffer for the little-endian int i2, working backwards from
     * offset i - 4 down to 0, and returns the first hit, which is the highest offset. Returns -1
     * when there is no hit or i is below 4. Both branches run the same code.
     */
    public final int indexOfMagic(ByteBuffer byteBuffer, int i, int i2) {
        int i3;
        switch (this.format) {
            case 7:
                // The slice's absolute getInt indexes from the buffer's start. Its position serves
                // only as a counter, so each step lowers the probed offset by one.
                ByteBuffer slice = byteBuffer.slice(0, i);
                slice.order(ByteOrder.LITTLE_ENDIAN);
                while (slice.remaining() >= 4) {
                    // remaining - 4 is the offset being probed. With 22 bytes read it tries 18, 17
                    // and so on down to 0.
                    int limit = (slice.limit() - slice.position()) - 4;
                    if (slice.getInt(limit) == i2) {
                        return limit;
                    }
                    ((Buffer) slice).position(slice.position() + 1);
                }
                i3 = -1;
                break;
            default:
                ByteBuffer slice2 = byteBuffer.slice(0, i);
                slice2.order(ByteOrder.LITTLE_ENDIAN);
                while (slice2.remaining() >= 4) {
                    int limit2 = (slice2.limit() - slice2.position()) - 4;
                    if (slice2.getInt(limit2) == i2) {
                        return limit2;
                    }
                    ((Buffer) slice2).position(slice2.position() + 1);
                }
                i3 = -1;
                break;
        }
        return i3;
    }

    /**
     * Returns true only when every check in the chain passes; each step returns false as soon as
     * it fails. Both branches first call parseZipFile, so parsedData holds the layout that the
     * matching branch casts to.
     */
    public final boolean verifySignature(Context context, CallerInfo callerInfo) {
        X509Certificate x509Certificate;
        String str;
        String str2;
        String str5;
        switch (this.format) {
            case 7:
                // A failed or impossible parse rejects the archive before any certificate is read.
                if (!parseZipFile()) {
                    return false;
                }
                String str6 = callerInfo.name;
                String str7 = callerInfo.finger;
                try {
                    RandomAccessFile randomAccessFile = new RandomAccessFile((String) this.source, "r");
                    try {
                        FileChannel channel = randomAccessFile.getChannel();
                        // The older certificate block has an 8-byte header, while the newer layout
                        // uses 6. The parsed certificate comes only from the bytes actually read.
                        randomAccessFile.seek(((OldZipLayout) this.parsedData).certOffset + 8);
                        ByteBuffer allocate = ByteBuffer.allocate(((OldZipLayout) this.parsedData).certLength - 8);
                        channel.read(allocate);
                        ((Buffer) allocate).flip();
                        allocate.order(ByteOrder.LITTLE_ENDIAN);
                        x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(allocate.array(), 0, allocate.limit()));
                        randomAccessFile.close();
                    } catch (Throwable th) {
                        try {
                            randomAccessFile.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                } catch (Exception e) {
                    ExceptionLogger.log(e, new StringBuilder("get certificate failed: "), "OldZipParser");
                    x509Certificate = null;
                }
                if (x509Certificate == null) {
                    return false;
                }
                try {
                    PublicKey rootPublicKey = getRootPublicKey(context);
                    if (rootPublicKey == null) {
                        return false;
                    }
                    // Throws unless the certificate was signed by the old root key. A null root
                    // key returns false before verify is reached.
                    x509Certificate.verify(rootPublicKey);
                } catch (Exception e3) {
                    ExceptionLogger.log(e3, new StringBuilder("verify certificate failed: "), "OldZipParser");
                    return false;
                }
                // Splits the RFC 2253 subject name on commas. If OU or O appears more than once,
                // the last one read wins.
                String[] split = x509Certificate.getSubjectX500Principal().getName().split(",");
                String str8 = "";
                String str9 = str8;
                for (String str10 : split) {
                    if (str10.startsWith("OU=")) {
                        str8 = str10.substring(3);
                    } else if (str10.startsWith("O=")) {
                        str9 = str10.substring(2);
                    }
                }
                // OU is "<caller name>:<caller finger>", O is the digest of the package
                int indexOf = str8.indexOf(58);
                // Splits OU at its first ':' (char 58). For example, "pkg:AB12" must equal a
                // caller name of "pkg" and a finger of "AB12", both compared case-sensitively.
                if (indexOf == -1) {
                    LogUtil.warn("OldZipParser", "certificate OU invalid");
                    return false;
                } else if (str8.substring(0, indexOf).equals(str6) && str8.substring(indexOf + 1).equals(str7)) {
                    try {
                        RandomAccessFile randomAccessFile2 = new RandomAccessFile((String) this.source, "r");
                        try {
                            // Recomputes the archive digest the way computeDigest does, except
                            // that the excluded area starts at certOffset and the OLD layout's
                            // lengths bound each chunk.
                            MessageDigest instance3 = MessageDigest.getInstance("SHA-256");
                            int i = 0;
                            byte[] bArr = new byte[8192];
                            randomAccessFile2.seek(0L);
                            while (randomAccessFile2.getFilePointer() < ((OldZipLayout) this.parsedData).certOffset) {
                                int i2 = ((OldZipLayout) this.parsedData).contentLength - i < 8192 ? ((OldZipLayout) this.parsedData).contentLength - i : 8192;
                                i += randomAccessFile2.read(bArr, 0, i2);
                                instance3.update(bArr, 0, i2);
                            }
                            randomAccessFile2.seek(((OldZipLayout) this.parsedData).cdOffset);
                            int i3 = 0;
                            while (randomAccessFile2.getFilePointer() < ((OldZipLayout) this.parsedData).eocdOffset) {
                                int i4 = ((OldZipLayout) this.parsedData).cdLength - i3 < 8192 ? ((OldZipLayout) this.parsedData).cdLength - i3 : 8192;
                                i3 += randomAccessFile2.read(bArr, 0, i4);
                                instance3.update(bArr, 0, i4);
                            }
                            randomAccessFile2.seek(((OldZipLayout) this.parsedData).eocdOffset);
                            ByteBuffer allocate2 = ByteBuffer.allocate(((OldZipLayout) this.parsedData).eocdLength);
                            FileChannel channel2 = randomAccessFile2.getChannel();
                            channel2.read(allocate2);
                            allocate2.order(ByteOrder.LITTLE_ENDIAN);
                            ((Buffer) allocate2).position(16);
                            // Writes certOffset into the EOCD's central directory offset field
                            // before hashing, so the digest matches an archive that has no
                            // certificate block.
                            allocate2.putInt(16, ((OldZipLayout) this.parsedData).certOffset);
                            instance3.update(allocate2.array(), 0, ((OldZipLayout) this.parsedData).eocdLength);
                            channel2.close();
                            str5 = LogUtil.toHexString(instance3.digest());
                            randomAccessFile2.close();
                        } catch (Throwable th3) {
                            try {
                                randomAccessFile2.close();
                            } catch (Throwable th4) {
                                th3.addSuppressed(th4);
                            }
                            throw th3;
                        }
                    } catch (Exception e2) {
                        ExceptionLogger.log(e2, new StringBuilder("getDigest exception : "), "OldZipParser");
                        str5 = null;
                    }
                    // The hex digest must equal O, ignoring case. A failed digest gives null and
                    // is rejected.
                    if (str5 == null || !str9.equalsIgnoreCase(str5)) {
                        return false;
                    }
                    LogUtil.info("OldZipParser", "verify certificate success");
                    return true;
                } else {
                    String substring = str8.substring(0, indexOf);
                    String substring2 = str8.substring(indexOf + 1);
                    LogUtil.warn("OldZipParser", "certificate OU info is invalid, caller OU=" + str6 + ":" + str7 + " , PA OU=" + substring + ":" + substring2);
                    return false;
                }
            default:
                // The newer layout needs a ZipLayout, which the default branch of parseZipFile
                // supplies for every format except 7.
                if (!parseZipFile()) {
                    return false;
                }
                String str12 = callerInfo.name;
                String str13 = callerInfo.finger;
                try {
                    ZipFile zipFile = new ZipFile((String) this.source);
                    try {
                        // The issuer certificate is stored as a normal archive entry, separate
                        // from the signing certificate in the sign area. A missing or unparsable
                        // entry ends in the catch below and returns false.
                        InputStream inputStream3 = zipFile.getInputStream(zipFile.getEntry("IssuerCA"));
                        x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputStream3);
                        zipFile.close();
                    } catch (Throwable th5) {
                        try {
                            zipFile.close();
                        } catch (Throwable th6) {
                            th5.addSuppressed(th6);
                        }
                        throw th5;
                    }
                } catch (Exception e4) {
                    ExceptionLogger.log(e4, new StringBuilder("Get the entry (IssuerCA) failed, "), "ZipFileParser");
                    x509Certificate = null;
                }
                if (x509Certificate == null) {
                    return false;
                }
                try {
                    // Rejects a certificate that is expired or not yet valid at the current time.
                    x509Certificate.checkValidity();
                } catch (Exception e10) {
                    LogUtil.info("ZipFileParser", "certificate checkValidity failed: " + e10.getMessage());
                    return false;
                }
                boolean z2;
                // Anchors are tried independently: the product root first, then the debug root.
                // Passing either one lets the chain continue.
                try {
                    PublicKey productionRoot = getRootPublicKey(context);
                    // z2 is set before verify, so it stays true only when the key loaded and
                    // verify did not throw. A null key makes verify throw, which sets it back to
                    // false.
                    z2 = productionRoot != null;
                    x509Certificate.verify(productionRoot);
                } catch (Exception e5) {
                    LogUtil.warn("ZipFileParser", "verify certificate with productCA failed: " + e5.getClass().getName() + e5.getMessage());
                    z2 = false;
                }
                boolean z3;
                try {
                    PublicKey debugRootPublicKey = getDebugRootPublicKey(context);
                    z3 = debugRootPublicKey != null;
                    x509Certificate.verify(debugRootPublicKey);
                } catch (Exception e6) {
                    LogUtil.warn("ZipFileParser", "verify certificate with debugCA failed: " + e6.getClass().getName() + e6.getMessage());
                    z3 = false;
                }
                LogUtil.info("ZipFileParser", "product check " + z2 + " debug check " + z3);
                if (!z2 && !z3) {
                    return false;
                }
                // Reads CN, OU and O from the issuer subject. CN links to the signing certificate,
                // OU to the caller, and O to the properties entry.
                String[] split2 = x509Certificate.getSubjectX500Principal().getName().split(",");
                int length = split2.length;
                String str14 = "";
                int i5 = 0;
                String str15 = str14;
                String str16 = str15;
                while (i5 < length) {
                    String str17 = split2[i5];
                    if (str17.startsWith("CN=")) {
                        str16 = str17.substring(3);
                    } else if (str17.startsWith("OU=")) {
                        str14 = str17.substring(3);
                    } else if (str17.startsWith("O=")) {
                        str15 = str17.substring(2);
                    }
                    i5++;
                }
                // CN holds the digest of the signing certificate stored in the sign area
                try {
                    // Hashes the certificate bytes from just past the 6-byte header at certOffset
                    // up to the 12-byte trailer before the central directory. These are the same
                    // bytes readCertificate parses.
                    RandomAccessFile randomAccessFile3 = new RandomAccessFile((String) this.source, "r");
                    try {
                        MessageDigest instance4 = MessageDigest.getInstance("SHA-256");
                        byte[] bArr2 = new byte[8192];
                        randomAccessFile3.seek(((ZipLayout) this.parsedData).certOffset + 6);
                        int i6 = ((ZipLayout) this.parsedData).certLength - 6;
                        int i7 = 0;
                        // The chunk size is capped by the bytes left in certLength - 6, while the
                        // loop itself ends at cdOffset - 12.
                        while (randomAccessFile3.getFilePointer() < ((ZipLayout) this.parsedData).cdOffset - 12) {
                            int i8 = i6 - i7 < 8192 ? i6 - i7 : 8192;
                            i7 += randomAccessFile3.read(bArr2, 0, i8);
                            instance4.update(bArr2, 0, i8);
                        }
                        str = LogUtil.toHexString(instance4.digest());
                        randomAccessFile3.close();
                    } catch (Throwable th7) {
                        try {
                            randomAccessFile3.close();
                        } catch (Throwable th8) {
                            th7.addSuppressed(th8);
                        }
                        throw th7;
                    }
                } catch (Exception e7) {
                    ExceptionLogger.log(e7, new StringBuilder("getDigest exception : "), "ZipFileParser");
                    str = null;
                }
                // CN must equal this hex digest, ignoring case. This ties the root-verified issuer
                // certificate to the one signing certificate in the sign area.
                if (str == null || !str16.equalsIgnoreCase(str)) {
                    LogUtil.warn("ZipFileParser", "certificate cn invalid, cn = " + str);
                    return false;
                }
                // Same OU rule as the older branch: the text before the first ':' is the caller
                // name and the text after it is the finger, compared exactly.
                int indexOf2 = str14.indexOf(58);
                if (indexOf2 == -1) {
                    LogUtil.warn("ZipFileParser", "certificate OU invalid");
                    return false;
                } else if (!str14.substring(0, indexOf2).equals(str12) || !str14.substring(indexOf2 + 1).equals(str13)) {
                    String substring3 = str14.substring(0, indexOf2);
                    String substring4 = str14.substring(indexOf2 + 1);
                    LogUtil.warn("ZipFileParser", "certificate OU info is invalid, caller OU=" + str12 + ":" + str13 + " , PA OU=" + substring3 + ":" + substring4);
                    return false;
                } else {
                    // O holds the digest of the properties entry, which lists the expected hash of every entry
                    try {
                        // A missing properties entry, or a listed name with no entry, ends in the
                        // catch and returns false.
                        ZipFile zipFile2 = new ZipFile((String) this.source);
                        try {
                            ZipEntry entry = zipFile2.getEntry("properties");
                            InputStream inputStream4 = zipFile2.getInputStream(entry);
                            MessageDigest instance5 = MessageDigest.getInstance("SHA-256");
                            byte[] bArr3 = new byte[8192];
                            while (true) {
                                int read = inputStream4.read(bArr3);
                                if (read == -1) {
                                    break;
                                }
                                instance5.update(bArr3, 0, read);
                            }
                            inputStream4.close();
                            // Reopens the entry because the first stream was consumed by hashing.
                            // Properties.load reads it as ISO-8859-1 key=value lines.
                            InputStream inputStream5 = zipFile2.getInputStream(entry);
                            Properties properties = new Properties();
                            properties.load(inputStream5);
                            boolean hashesMatched = true;
                            // Each key names an archive entry and its value is that entry's
                            // expected SHA-256 in hex, compared ignoring case. The first mismatch
                            // stops the loop, and an empty properties entry checks no entries.
                            for (String next : properties.stringPropertyNames()) {
                                String property = properties.getProperty(next);
                                InputStream inputStream6 = zipFile2.getInputStream(zipFile2.getEntry(next));
                                MessageDigest instance6 = MessageDigest.getInstance("SHA-256");
                                byte[] bArr4 = new byte[8192];
                                while (true) {
                                    int read2 = inputStream6.read(bArr4);
                                    if (read2 == -1) {
                                        break;
                                    }
                                    instance6.update(bArr4, 0, read2);
                                }
                                // On a mismatch both open streams are closed and str2 stays null,
                                // so the O comparison below fails.
                                if (!property.equalsIgnoreCase(LogUtil.toHexString(instance6.digest()))) {
                                    LogUtil.warn("ZipFileParser", next + "expectedHash verify failed");
                                    inputStream6.close();
                                    inputStream5.close();
                                    hashesMatched = false;
                                    break;
                                }
                                inputStream6.close();
                            }
                            if (hashesMatched) {
                                inputStream5.close();
                                str2 = LogUtil.toHexString(instance5.digest());
                            } else {
                                str2 = null;
                            }
                            zipFile2.close();
                        } catch (Throwable th9) {
                            try {
                                zipFile2.close();
                            } catch (Throwable th10) {
                                th9.addSuppressed(th10);
                            }
                            throw th9;
                        }
                    } catch (Exception e8) {
                        ExceptionLogger.log(e8, new StringBuilder("Get the entry (properties) failed, "), "ZipFileParser");
                        str2 = null;
                    }
                    // O must equal the digest of the whole properties entry. This makes the
                    // per-entry hash list itself part of what the issuer certificate covers.
                    if (str2 == null || !str15.equalsIgnoreCase(str2)) {
                        LogUtil.warn("ZipFileParser", "verify propertiesDigest failed");
                        return false;
                    }
                    LogUtil.info("ZipFileParser", "verify Issuer certificate success");
                    // The last step checks the raw archive signature using the public key of the
                    // signing certificate, which the CN check above has already tied to the
                    // issuer.
                    try {
                        RandomAccessFile randomAccessFile4 = new RandomAccessFile((String) this.source, "r");
                        try {
                            // If readCertificate returns null, getPublicKey throws
                            // NullPointerException, which the outer catch turns into false.
                            PublicKey publicKey3 = readCertificate().getPublicKey();
                            if (publicKey3 == null) {
                                randomAccessFile4.close();
                                return false;
                            }
                            FileChannel channel3 = randomAccessFile4.getChannel();
                            channel3.position(((ZipLayout) this.parsedData).signOffset);
                            ByteBuffer allocate3 = ByteBuffer.allocate(6);
                            allocate3.order(ByteOrder.LITTLE_ENDIAN);
                            channel3.read(allocate3);
                            ((Buffer) allocate3).flip();
                            // The signature length is read as a little-endian int and the
                            // algorithm code as a short. This is the same 6-byte header
                            // parseZipFile used to place certOffset.
                            int i9 = allocate3.getInt();
                            short s = allocate3.getShort();
                            // Rejects a negative length, or one longer than the bytes left in the
                            // file after the header, before allocating the buffer.
                            if (i9 < 0 || i9 > channel3.size() - ((ZipLayout) this.parsedData).signOffset - 6) {
                                LogUtil.warn("ZipFileParser", "invalid signature length: " + i9);
                                randomAccessFile4.close();
                                return false;
                            }
                            ByteBuffer allocate4 = ByteBuffer.allocate(i9);
                            channel3.read(allocate4);
                            ((Buffer) allocate4).flip();
                            byte[] bArr5 = new byte[i9];
                            allocate4.get(bArr5);
                            SignatureAlgorithm fromCode = SignatureAlgorithm.fromCode(s);
                            // The digest algorithm comes from the algorithm code. computeDigest
                            // returns null on failure, which makes update throw and the method
                            // return false.
                            byte[] computeDigest = computeDigest(fromCode.getDigestAlgorithm());
                            Signature instance7 = Signature.getInstance(fromCode.getAlgorithmName());
                            // Algorithm names ending in "/PSS" get explicit PSS parameters: the
                            // digest, MGF1 with its own hash, the salt length and the trailer
                            // field, all taken from the SignatureAlgorithm.
                            if (fromCode.getAlgorithmName().endsWith("/PSS")) {
                                instance7.setParameter(new PSSParameterSpec(fromCode.getDigestAlgorithm(), "MGF1", new MGF1ParameterSpec(fromCode.getMgf1Algorithm()), fromCode.getSaltLength(), fromCode.getTrailerField().byteValue()));
                            }
                            instance7.initVerify(publicKey3);
                            // The signature covers the digest bytes, not the archive bytes, so the
                            // Signature hashes that digest once more before checking it against
                            // the stored signature.
                            instance7.update(computeDigest);
                            boolean verify = instance7.verify(bArr5);
                            if (verify) {
                                LogUtil.info("ZipFileParser", "verify raw data signature success");
                            }
                            randomAccessFile4.close();
                            return verify;
                        } catch (Throwable th11) {
                            try {
                                randomAccessFile4.close();
                            } catch (Throwable th12) {
                                th11.addSuppressed(th12);
                            }
                            throw th11;
                        }
                    } catch (Exception e9) {
                        ExceptionLogger.log(e9, new StringBuilder("verify failed: "), "ZipFileParser");
                        return false;
                    }
                }
        }
    }
}
