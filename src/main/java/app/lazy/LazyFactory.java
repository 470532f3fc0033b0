/*
 * Builds a thread-safe lazy value whose lock defaults to the lazy object itself.
 */
package app.lazy;

import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;

abstract class LazyFactory {

    public static Lazy create(kotlin.jvm.functions.Function0 initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new SynchronizedLazy(initializer, null, 2, null);
    }
}
