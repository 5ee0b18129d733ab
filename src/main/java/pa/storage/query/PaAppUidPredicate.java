/*
 * Filter that requires three fields of a row to equal the stored PA id, app id and uid. Kind 0
 * reads them from a PAEntity as mPAId, mAppId and mUid, and any other kind reads a
 * PADeprecatedEntity's mSecAppName, mApkName and mUid. PaEntityDao.findByPaIdAppUid uses kind 0.
 */
package pa.storage.query;

import com.oplus.privacysandbox.storage.entity.PADeprecatedEntity;
import com.oplus.privacysandbox.storage.entity.PAEntity;
import csv.EntityFilter;

public final class PaAppUidPredicate implements EntityFilter {
    public final int kind;
    public final String paId;
    public final String appId;
    public final int uid;

    public PaAppUidPredicate(String paId, int uid, int kind, String appId) {
        this.kind = kind;
        this.paId = paId;
        this.appId = appId;
        this.uid = uid;
    }


    @Override
    public final boolean matches(Object candidate) {
        boolean result = false;
        int type = this.kind;
        int uid = this.uid;
        String appId = this.appId;
        String paId = this.paId;
        switch (type) {
            case 0:
                PAEntity entity = (PAEntity) candidate;
                // The first mismatch returns false. For example, a row with the right ids but uid
                // 1000, checked against a stored uid of 1001, fails.
                if (!entity.mPAId.equals(paId) || !entity.mAppId.equals(appId) || entity.mUid != uid) {
                    return false;
                }
                result = true;
                break;
            default:
                PADeprecatedEntity deprecatedEntity = (PADeprecatedEntity) candidate;
                if (!deprecatedEntity.mSecAppName.equals(paId) || !deprecatedEntity.mApkName.equals(appId) || deprecatedEntity.mUid != uid) {
                    return false;
                }
                result = true;
                break;
        }
        return result;
    }
}
