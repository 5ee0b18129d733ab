/*
 * Data access for PAEntity rows: each method builds a filter object and passes it to the inherited
 * table for query or update. Lookups return null when nothing matches, and findByPaIdAppUid
 * returns the first match in the order the table gives.
 */
package pa.storage.query;

import com.oplus.privacysandbox.storage.entity.PAEntity;
import csv.BaseEntityDao;
import csv.StorageDatabase;

import java.util.Comparator;
import java.util.List;

public final class PaEntityDao extends BaseEntityDao {

    public PaEntityDao(StorageDatabase storageDatabase) {
        super(storageDatabase);
    }

    public final PAEntity findByPaIdAppUid(String appId, int uid, String paId) {
        PaAppUidPredicate predicate = new PaAppUidPredicate(paId, uid, 0, appId);
        List results = table.query(predicate, PAEntity.class);
        if (results.isEmpty()) {
            return null;
        } else {
            return (PAEntity) results.get(0);
        }
    }

    // Among entries matching the PA id and app id, returns the one with the highest uid.
    public final PAEntity findLatestByPaId(String appId, String paId) {
        PaCategoryAppPredicate predicate = new PaCategoryAppPredicate(paId, 1, appId);
        List results = table.query(predicate, PAEntity.class);
        if (results.isEmpty()) {
            return null;
        } else {
            // PaUidExtractor supplies mUid for the comparison. The list was just checked to be
            // non-empty, so orElse(null) is not reached here.
            return (PAEntity) results.stream().max(Comparator.comparingInt(new PaUidExtractor())).orElse(null);
        }
    }


    public final void updateEntity(PAEntity entity) {
        // Kind 0 selects rows with the same app id and PA id as entity, whatever their uid.
        PaEntityPredicate predicate = new PaEntityPredicate(0, entity);
        table.update(entity, predicate, PAEntity.class);
    }
}
