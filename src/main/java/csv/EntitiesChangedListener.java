/*
 * Callback that receives the non-empty list of entities matching a subscriber's filter.
 */
package csv;

import java.util.ArrayList;

/**
 * 实体修改监听
 */
public interface EntitiesChangedListener {
    void onResult(final ArrayList collection);
}
