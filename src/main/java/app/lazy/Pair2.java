/*
 * Immutable, serializable two-value holder whose equality, hash and text form are all built from
 * both components, with null allowed in either slot.
 */
package app.lazy;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair2 implements Serializable {

    private final Object first;
    private final Object second;

    public Pair2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return first;
    }

    public final Object getSecond() {
        return second;
    }

    public final Object component1() {
        return first;
    }

    public final Object component2() {
        return second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Pair2)) return false;

        Pair2 o = (Pair2) other;

        // Components are compared with null-safe equality, so two pairs holding nulls in the same
        // slots are equal.
        if (!Intrinsics.areEqual(first, o.first)) return false;
        if (!Intrinsics.areEqual(second, o.second)) return false;

        return true;
    }

    /**
     * Returns hash code for this pair.
     */
    @Override
    public int hashCode() {
        int result = 0;
        // The hash is 31 times the first component's hash plus the second's, with null counting as
        // 0, so component hashes 1 and 2 give 33.
        result = result * 31 + (first != null ? first.hashCode() : 0);
        result = result * 31 + (second != null ? second.hashCode() : 0);
        return result;
    }

    /**
     * Returns string representation of this pair as list of its components in the following form: "(first, second)".
     */
    @Override
    public String toString() {
        // Null components print as the text null, e.g. (null, 5).
        return '(' + "" + first + ", " + second + ')';
    }
}
