/*
 * Callbacks that VmManager delivers on pool threads through the two task classes.
 */
package app.vm;

import com.google.gson.ContextHolder;

public interface VmEventListener {
    void onVmDataCorruption();

    void onVmStarted(ContextHolder vmPayload);

    void onVmStopped();
}
