/*
 * Copies the bytes read from a file descriptor into a named file under a directory, then passes
 * the written file's absolute path to a PaInstallManager through installZipFile. The constructor
 * takes all four inputs from a SandboxBinderCallback by casting its fields, so those fields must
 * hold the expected types or construction throws ClassCastException. run() checks that the
 * resolved output path stays inside the directory, creates the file if it is absent, and copies
 * the content in 16 KiB chunks. It calls installZipFile only after the whole stream has been
 * copied without an IOException.
 */
package file.copier;

import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.SandboxBinderCallback;
import app.privacy.internal.PaInstallManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public final class FileCopyTask implements Runnable {
    public final String fileName;
    public final String dirPath;
    public final FileDescriptor sourceFd;
    public final PaInstallManager callback;

    public FileCopyTask(SandboxBinderCallback pFile) {
        this.fileName = (String) pFile.paDeprecatedStore;
        this.dirPath = (String) pFile.paStore;
        this.sourceFd = (FileDescriptor) pFile.paPermissionStore;
        this.callback = (PaInstallManager) pFile.sandbox;
    }


    // Copies the descriptor's content to dirPath/fileName and passes the written file to the callback.
    @Override
    public final void run() {
        File outputFile = new File(dirPath, fileName);
        try {
            // Canonical paths resolve ".." and symbolic links, so a fileName such as "../x"
            // resolves outside dirPath and is refused with code 65537 before anything is written.
            if (!isInside(new File(dirPath, ""), outputFile)) {
                callback.onInstallFailed(65537, null);
                return;
            }
        } catch (IOException e) {
            LogUtil.logException("FileWriter", e);
            return;
        }
        if (!outputFile.exists()) {
            try {
                if (!outputFile.createNewFile()) {
                    callback.onInstallFailed(65537, null);
                }
            } catch (IOException e) {
                LogUtil.logException("FileWriter", e);
                return;
            }
        }
        // Files.newOutputStream with no options truncates an existing file, so content already
        // present is overwritten rather than appended to.
        try (OutputStream outputStream = Files.newOutputStream(outputFile.toPath())) {
            try (InputStream inputStream = new FileInputStream(sourceFd)) {
                byte[] buffer = new byte[16384];
                while (true) {
                    int bytesRead = inputStream.read(buffer);
                    // read returns -1 at end of stream, and that ends the copy loop.
                    if (bytesRead <= 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                }
                callback.installZipFile(outputFile.getAbsolutePath());
            } catch (IOException e) {
                LogUtil.logException("FileWriter", e);
            }
        } catch (IOException e) {
            LogUtil.logException("FileWriter", e);
        }
    }

    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator stops a sibling such as /data/app2 from matching a base of
        // /data/app. The base directory itself never matches, because its canonical path lacks the
        // trailing separator.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

}
