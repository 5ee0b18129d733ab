/*
 * Filter comparing a candidate PAPermissionEntity with a stored one. Kind 0 requires an equal apk
 * name and sec app name, and any other kind also requires an equal ability name, so kind 0 is the
 * looser match. Flags, version and certificates are never compared.
 */
package pa.storage.query;

import com.oplus.privacysandbox.storage.entity.PAPermissionEntity;
import csv.EntityFilter;

public final class PaPermissionPredicate implements EntityFilter {
    public final int kind;
    public final PAPermissionEntity permission;

    public PaPermissionPredicate(PAPermissionEntity permission, int kind) {
        this.kind = kind;
        this.permission = permission;
    }


    @Override
    public final boolean matches(Object candidate) {
        boolean result = false;
        int type = this.kind;
        PAPermissionEntity current = this.permission;
        switch (type) {
            case 0: {
                PAPermissionEntity incoming = (PAPermissionEntity) candidate;
                if (incoming.mApkName.equals(current.mApkName)) {
                    if (incoming.mSecAppName.equals(current.mSecAppName)) {
                        result = true;
                    }
                }
                break;
            }
            default: {
                PAPermissionEntity incoming = (PAPermissionEntity) candidate;
                if (incoming.mApkName.equals(current.mApkName)) {
                    if (incoming.mSecAppName.equals(current.mSecAppName)) {
                        // For example, two entries for the same apk and sec app but with different
                        // ability names match under kind 0 and not here.
                        if (incoming.mAbilityName.equals(current.mAbilityName)) {
                            result = true;
                        }
                    }
                }
                break;
            }
        }
        return result;
    }
}
