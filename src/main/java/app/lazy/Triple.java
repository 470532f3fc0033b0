/*
 * Immutable, serializable three-value holder whose equality, hash and text form cover all three
 * components, any of which may be null.
 */
package app.lazy;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Triple implements Serializable {

    private final Object first;
    private final Object second;
    private final Object third;

    public Triple(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final Object getFirst() {
        return first;
    }

    public final Object getSecond() {
        return second;
    }

    public final Object getThird() {
        return third;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Triple)) return false;

        Triple o = (Triple) other;

        // Each component is compared in order with null-safe equality, and the first mismatch
        // returns false.
        if (!Intrinsics.areEqual(first, o.first)) return false;
        if (!Intrinsics.areEqual(second, o.second)) return false;
        if (!Intrinsics.areEqual(third, o.third)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Polynomial hash with base 31 and null as 0: component hashes 1, 2 and 3 give
        // (1*31+2)*31+3 = 1026.
        result = result * 31 + (first != null ? first.hashCode() : 0);
        result = result * 31 + (second != null ? second.hashCode() : 0);
        result = result * 31 + (third != null ? third.hashCode() : 0);
        return result;
    }

    /**
     * Returns string representation of this triple as list of its components in the following form: "(first, second, third)".
     */
    @Override
    public String toString() {
        // Null components print as null, e.g. (1, null, x).
        return '(' + "" + first + ", " + second + ", " + third + ')';
    }
}
