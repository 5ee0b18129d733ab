package app.vm;

public interface VmEventListener {
    void onVmDataCorruption();

    void onVmStarted(VmPayload vmPayload);

    void onVmStopped();
}
