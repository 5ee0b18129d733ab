package common;

/**
 * Told when the data or the control channel to the VM is connected.
 */
public interface ConnectionListener {
    void onConnected();
}
