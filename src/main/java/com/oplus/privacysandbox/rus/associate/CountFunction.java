/*
 * Remapping function passed to ConcurrentHashMap.compute for the associate count map. It returns
 * the current Integer plus one, or 1 for an absent key. Both mode values give the same result.
 */
package com.oplus.privacysandbox.rus.associate;

import java.util.function.BiFunction;

public final class CountFunction implements BiFunction {
    public final int mode;

    public CountFunction(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object p0, Object p1) {
        switch (mode) {
            case 0:
                String key = (String) p0;
                Integer count = (Integer) p1;
                // Example: a count of 2 becomes 3, and null becomes 1.
                return count != null ? count + 1 : 1;
            default:
                String key1 = (String) p0;
                Integer count1 = (Integer) p1;
                return count1 != null ? count1 + 1 : 1;
        }
    }
}
