/*
 * Single shared marker carrying no data; the private constructor keeps INSTANCE the only object.
 */
package app.lazy;

public final class Unit {

    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
