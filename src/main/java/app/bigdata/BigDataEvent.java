package app.bigdata;

import com.oplus.privacysandbox.utils.dataoncommon.entity.BigDataEntity;

/**
 * An event to record: it builds the entity that is stored and later uploaded.
 */
public abstract class BigDataEvent {
    public abstract BigDataEntity getEntity();
}
