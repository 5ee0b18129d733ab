/*
 * Holds two fields that are shared by both methods. findOrCreatePermission treats permissions as a
 * List of PAPermissionEntity and uses lastExitTime as the version for new entries.
 * refreshSessionId loads lastExitTime from SessionPrefsHolder when it is 0 and stores a session id
 * String into permissions. findOrCreatePermission therefore needs permissions to hold a List at
 * the time it is called.
 */
package session.tracker;

import android.text.TextUtils;
import android.util.Log;

import com.oplus.privacysandbox.SandboxPredicate;
import com.oplus.privacysandbox.storage.entity.PAPermissionEntity;
import prefs.SessionPrefsHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public final class TrackerSessionStore {
    public long lastExitTime;
    public Serializable permissions;

    public final PAPermissionEntity findOrCreatePermission(String mApkName, String mSecAppName, String mAbilityName, int mFlags) {
        // The SandboxPredicate built from the four arguments chooses the matching entries, and the
        // first match in list order is returned.
        List permissionList = (List) ((List) permissions).stream().filter(new SandboxPredicate(mApkName, mSecAppName, mAbilityName, mFlags)).collect(Collectors.toList());
        if (permissionList.isEmpty()) {
            // A new entry takes lastExitTime as its version and starts with an empty certificate
            // list. It is appended to the shared list, so later calls with the same arguments find
            // it.
            long version = lastExitTime;
            PAPermissionEntity permission = new PAPermissionEntity();
            permission.mApkName = (mApkName);
            permission.mSecAppName = (mSecAppName);
            permission.mVersion = (version);
            permission.mAbilityName = (mAbilityName);
            permission.mCerts = new ArrayList<>();
            permission.mFlags = mFlags;
            ((List) permissions).add(permission);
            return permission;
        }
        return (PAPermissionEntity) permissionList.get(0);
    }

    // Keeps the stored session id if the app exited less than 30 seconds ago, otherwise starts a new one.
    public final void refreshSessionId() {
        String sessionId;
        // Zero means the exit time has not been loaded yet, so it is read from the stored values.
        // A missing, empty or non-numeric value leaves it at 0.
        if (lastExitTime == 0) {
            sessionId = (String) ((Map) SessionPrefsHolder.instance.values).get("AppExitTime");
            long defaultVal = 0L;
            if (!TextUtils.isEmpty(sessionId)) {
                try {
                    defaultVal = Long.parseLong(sessionId);
                } catch (NumberFormatException e) {
                    Log.w("OplusTrack-MemoryPreference", "getLong key=" + "AppExitTime" + ", value=" + sessionId + ", exception=" + e.toString());
                }
            }
            lastExitTime = defaultVal;
        }
        long elapsed = System.currentTimeMillis() - lastExitTime;
        // Example: an exit time 12000 ms ago gives elapsed 12000, which is inside the window, so
        // the stored id is reused. An exit time of 0 gives elapsed equal to the current epoch
        // time, far above 30000, so a fresh UUID is created and saved. A zero or negative elapsed
        // also starts a new id.
        if (elapsed > 0 && elapsed < 30000) {
            sessionId = (String) ((Map) SessionPrefsHolder.instance.values).get("AppSessionId");
            if (TextUtils.isEmpty(sessionId)) {
                sessionId = "";
            }
            permissions = sessionId;
        } else {
            String sessionId2 = UUID.randomUUID().toString();
            permissions = sessionId2;
            ((Map) SessionPrefsHolder.instance.values).put("AppSessionId", sessionId2);
        }
    }
}
