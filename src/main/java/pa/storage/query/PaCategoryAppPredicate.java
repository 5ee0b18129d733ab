/*
 * Two-field filter whose meaning depends on kind. Kind 0 matches a PAEntity by category and app
 * id, kind 1 by PA id and app id, and any other kind matches a PAPermissionEntity by apk name and
 * sec app name. In each case the paId argument is compared first and appId second, whatever the
 * field names say.
 */
package pa.storage.query;

import com.oplus.privacysandbox.storage.entity.PAEntity;
import com.oplus.privacysandbox.storage.entity.PAPermissionEntity;
import csv.EntityFilter;

public final class PaCategoryAppPredicate implements EntityFilter {
    public final int kind;
    public final String paId;
    public final String appId;

    public PaCategoryAppPredicate(String paId, int kind, String appId) {
        this.kind = kind;
        this.paId = paId;
        this.appId = appId;
    }


    @Override
    public final boolean matches(Object candidate) {
        boolean result = false;
        int type = this.kind;
        String paId = this.paId;
        String appId = this.appId;
        switch (type) {
            case 0: {
                PAEntity entity = (PAEntity) candidate;
                if (!entity.mCategory.equals(paId) || !entity.mAppId.equals(appId)) {
                    return false;
                }
                result = true;
                break;
            }
            case 1: {
                PAEntity entity = (PAEntity) candidate;
                if (!entity.mPAId.equals(paId) || !entity.mAppId.equals(appId)) {
                    return false;
                }
                result = true;
                break;
            }
            default: {
                // In this branch paId is compared with mApkName and appId with mSecAppName.
                PAPermissionEntity entity = (PAPermissionEntity) candidate;
                if (!entity.mApkName.equals(paId) || !entity.mSecAppName.equals(appId)) {
                    return false;
                }
                result = true;
                break;
            }
        }
        return result;
    }
}
