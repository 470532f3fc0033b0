/*
 * Entry point that hands an initializer to LazyFactory to get a synchronized lazy value.
 */
package app.lazy;

import kotlin.Lazy;

public abstract class LazyKt {

    public static Lazy lazy(kotlin.jvm.functions.Function0 initializer) {
        return LazyFactory.create(initializer);
    }
}
