/*
 * Filter over PAEntity rows. Kind 0 matches on app id and any other kind matches on category, each
 * compared with equals against the stored value.
 */
package pa.storage.query;

import com.oplus.privacysandbox.storage.entity.PAEntity;
import csv.EntityFilter;

public final class PaAppOrCategoryPredicate implements EntityFilter {
    public final int kind;
    public final String value;

    public PaAppOrCategoryPredicate(String value, int kind) {
        this.kind = kind;
        this.value = value;
    }


    @Override
    public final boolean matches(Object candidate) {
        switch (this.kind) {
            case 0: {
                PAEntity entity = (PAEntity) candidate;
                return entity.mAppId.equals(this.value);
            }
            default: {
                PAEntity entity = (PAEntity) candidate;
                return entity.mCategory.equals(this.value);
            }
        }
    }
}
