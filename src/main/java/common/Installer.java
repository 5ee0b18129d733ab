package common;

/**
 * Installs a copied PA zip and hears of a failed install.
 */
public interface Installer {
    void installZipFile(String zipPath);

    void onInstallFailed(int errorCode, String errorMsg);
}
