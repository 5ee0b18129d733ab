package check;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The checks of PA archives, of the granted callers and of the VM's verification are skipped only
 * when both flags are set: enabled comes from the remote config's switch, allowed is a second
 * gate that nothing sets, so the checks stay on.
 */
public final class PaCheckFlags {
    public static final AtomicBoolean enabled = new AtomicBoolean(false);
    public static final AtomicBoolean allowed = new AtomicBoolean(false);
}
