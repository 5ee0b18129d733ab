package text;

import java.util.function.IntPredicate;

/**
 * Matches any char value outside 7-bit ASCII.
 */
public final class NonAsciiPredicate implements IntPredicate {

    @Override
    public final boolean test(int c) {
        return c > 127;
    }
}
