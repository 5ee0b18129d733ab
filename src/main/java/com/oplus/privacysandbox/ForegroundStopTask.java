/*
 * Runnable scheduled by SandboxService to take the service out of the foreground. Whatever the
 * mode, run calls stopForeground(1), which is STOP_FOREGROUND_REMOVE, so the notification is
 * removed as well.
 */
package com.oplus.privacysandbox;

public final class ForegroundStopTask implements Runnable {
    public final int mode;
    public final SandboxService service;

    public ForegroundStopTask(SandboxService sandboxService, int i) {
        this.mode = i;
        this.service = sandboxService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch(this.mode) {
            default:
                int n = SandboxService.DEFAULT_FLAG;
                this.service.stopForeground(1);
                return;
            case 1:
                int n2 = SandboxService.DEFAULT_FLAG;
            this.service.stopForeground(1);
        }
    }
}
