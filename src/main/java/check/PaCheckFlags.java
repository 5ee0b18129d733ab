package check;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The checks of PA archives and of the granted callers are skipped only when both flags are set;
 * AvfSandboxControl hands enabled && allowed to the VM's setVerifyConfig. enabled comes from the
 * remote config's switch; allowed is a second gate that nothing sets, so the checks stay on.
 */
public final class PaCheckFlags {
    public static final AtomicBoolean enabled = new AtomicBoolean(false);
    public static final AtomicBoolean allowed = new AtomicBoolean(false);
}
