/*
 * Maps a PAEntity to its mUid, so comparators such as the max in PaEntityDao.findLatestByPaId can
 * order entities by uid.
 */
package pa.storage.query;

import com.oplus.privacysandbox.storage.entity.PAEntity;

import java.util.function.ToIntFunction;

public final class PaUidExtractor implements ToIntFunction {

    @Override
    public final int applyAsInt(Object value) {
        return ((PAEntity) value).mUid;
    }
}
