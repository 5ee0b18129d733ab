package com.oplus.privacysandbox.vsock;

/**
 * Type of application.
 */
public enum ApplicationType {
    /**
     * App file
     */
    APPFILE,
}
