/*
 * Stand-in for the vendor framework's OplusWindowManager, which the platform this app runs on
 * provides and android-all lacks. It reports the windows that a run puts in visibleWindows.
 */
package android.view;

import com.oplus.app.OplusWindowInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OplusWindowManager {
    /** The windows that count as visible. */
    public static final List<OplusWindowInfo> visibleWindows = new CopyOnWriteArrayList<>();

    public List<OplusWindowInfo> getAllVisibleWindowInfo() {
        return new ArrayList<>(visibleWindows);
    }
}
