package app.privacy.install;

import app.logging.ErrorLogger;
import com.google.gson.ContextHolder;
import com.oplus.privacysandbox.AvfFile;
import com.oplus.privacysandbox.pa.AvfSandboxControl;

import java.io.File;

/**
 * {@code SecAppZipFileBuilder} is responsible for building PA zip AvfFile to avf sandbox control
 * interface to complete the installation of PA zip package.
 */
public final class SecAppZipFileBuilder extends ErrorLogger {
    public String appPackage;
    public String secAppPackage;
    public int uid;
    public String finger;
    public String zipPath;
    public AvfSandboxControl sandboxControl;

    /**
     * Build an AvfFile object to describe the zip file to be installed.
     *
     * @return holder of the built AvfFile
     */
    public final ContextHolder buildAvfFile() {

        File zipFile = new File(zipPath);

        AvfFile.SecAppZipFile secAppZipFile = new AvfFile.SecAppZipFile();
        secAppZipFile.appPackage = appPackage;
        secAppZipFile.secAppPackage = secAppPackage;
        secAppZipFile.uid = uid;
        secAppZipFile.finger = finger;


        AvfFile avfFile = new AvfFile();
        avfFile.content = AvfFile.Content.secApp(secAppZipFile);
        // Length of the zip at build time; 0 if the file is missing.
        avfFile.size = zipFile.length();
        // An empty digest is sent.
        avfFile.digest = new byte[0];

        return new ContextHolder(3, avfFile);
    }
}
