package app.vm;

import com.google.gson.a_2;

public interface VmEventListener {
    void onVmDataCorruption();

    void onVmStarted(a_2 vmPayload);

    void onVmStopped();
}
