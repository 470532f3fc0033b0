/*
 * Closed integer range with step 1 from start to endInclusive, which is empty when first exceeds
 * last.
 */
package app.util.range;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {

    public static final Companion Companion = new Companion(null);

    /**
     * Shared empty range, since 1 is above 0.
     */
    private final static IntRange EMPTY = new IntRange(1, 0);


    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Empty ranges compare equal whatever their bounds, so 5..2 equals 1..0; otherwise
            // both ends must match.
            if (isEmpty() && ((IntRange) other).isEmpty()) {
                return true;
            } else {
                return getFirst() == ((IntRange) other).getFirst() && getLast() == ((IntRange) other).getLast();
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Empty ranges share -1, which keeps the hash consistent with equals; for 2..5 it is
        // 31*2+5 = 67.
        return isEmpty() ? -1 : 31 * getFirst() + getLast();
    }

    @Override
    public  boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public String toString() {
        return getFirst() + ".." + getLast();
    }

    public IntRange(final int start, final int endInclusive) {
        super(start, endInclusive, 1);
    }

    static public final class Companion {
        private Companion() {
        }

        /**
         * Constructor taking Kotlin's default-constructor marker; it ignores the argument.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
