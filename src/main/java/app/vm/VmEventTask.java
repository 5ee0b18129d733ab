/*
 * Defers one stop or data-corruption notice to a single listener so VmManager can fan it out on an
 * executor. VmManager submits type 1 when it deletes and recreates the VM, and type 0 from
 * onStopped.
 */
package app.vm;

public final class VmEventTask implements Runnable {
    public final int type;
    public final VmEventListener listener;

    public VmEventTask(VmEventListener vmEventListener, int type) {
        this.type = type;
        this.listener = vmEventListener;
    }

    // Type 0 reports a stopped VM, any other type reports corrupted VM data
    @Override // java.lang.Runnable
    public final void run() {
        int type = this.type;
        VmEventListener vmEventListener = this.listener;
        switch (type) {
            case 0:
                vmEventListener.onVmStopped();
                return;
            default:
                vmEventListener.onVmDataCorruption();
                return;
        }
    }
}
