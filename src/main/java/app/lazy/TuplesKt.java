/*
 * Builds a Pair2 from two values, keeping argument order as first and second.
 */
package app.lazy;

public abstract class TuplesKt {

    public static final Pair2 to(Object a, Object b) {
        return new Pair2(a, b);
    }
}
