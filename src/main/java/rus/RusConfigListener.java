package rus;

import com.oplus.privacysandbox.rus.RusConfig;

/**
 * Receives each newly parsed remote config.
 */
public interface RusConfigListener {
    void onConfigChanged(RusConfig config);
}
