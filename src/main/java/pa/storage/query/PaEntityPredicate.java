/*
 * Filter that matches a candidate against a stored reference object. Kinds 0 and 1 both cast both
 * objects to PAEntity and require equal mAppId and mPAId. Any other kind casts them to
 * PADeprecatedEntity and requires equal mApkName and mSecAppName. Uid and other fields are never
 * compared, so rows that differ only in uid all match. The reference must be of the type the kind
 * expects, or matches throws ClassCastException.
 */
package pa.storage.query;

import com.oplus.privacysandbox.storage.entity.PADeprecatedEntity;
import com.oplus.privacysandbox.storage.entity.PAEntity;
import csv.EntityFilter;

public final class PaEntityPredicate implements EntityFilter {
    public final int kind;
    public final Object target;

    public PaEntityPredicate(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }


    @Override
    public final boolean matches(Object candidate) {
        boolean result = false;
        int type = this.kind;
        Object rule = this.target;
        switch (type) {
            case 0: {
                PAEntity target = (PAEntity) rule;
                PAEntity current = (PAEntity) candidate;
                // The nested checks leave result false on the first field that differs.
                if (current.mAppId.equals(target.mAppId)) {
                    if (current.mPAId.equals(target.mPAId)) {
                        result = true;
                    }
                }
                break;
            }
            case 1: {
                PAEntity target = (PAEntity) rule;
                PAEntity current = (PAEntity) candidate;
                if (current.mAppId.equals(target.mAppId)) {
                    if (current.mPAId.equals(target.mPAId)) {
                        result = true;
                    }
                }
                break;
            }
            default: {
                PADeprecatedEntity target = (PADeprecatedEntity) rule;
                PADeprecatedEntity current = (PADeprecatedEntity) candidate;
                if (current.mApkName.equals(target.mApkName)) {
                    if (current.mSecAppName.equals(target.mSecAppName)) {
                        result = true;
                    }
                }
                break;
            }
        }
        return result;
    }
}
