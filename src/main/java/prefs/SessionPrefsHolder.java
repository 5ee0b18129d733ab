package prefs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory session values of the process (app exit time, session id), keyed by name.
 */
public final class SessionPrefsHolder {
    public static final SessionPrefsHolder instance = new SessionPrefsHolder();

    public final Map<String, String> values = new ConcurrentHashMap<>();
}
