/*
 * Holds a value that is computed on first request. A sentinel marks the not-yet-computed state,
 * and double-checked locking means that once a call succeeds the initializer never runs again. The
 * lock is either a caller-supplied object or the instance itself.
 */
package app.lazy;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazy implements Lazy, Serializable {

    private kotlin.jvm.functions.Function0 initializer;
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazy(kotlin.jvm.functions.Function0 initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UNINITIALIZED_VALUE.INSTANCE;
        this.lock = lock == null ? this : lock;
    }

    public boolean isInitialized() {
        return value != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public Object getValue() {
        Object _v1 = value;
        // The fast path reads the volatile field once without locking, and any non-sentinel value,
        // including null, counts as final.
        if (_v1 != UNINITIALIZED_VALUE.INSTANCE) {
            return _v1;
        }

        synchronized(lock) {
            // The value is read again under the lock because another thread may have finished
            // initializing while this one waited.
            _v1 = value;
            if (_v1 == UNINITIALIZED_VALUE.INSTANCE) {
                kotlin.jvm.functions.Function0 typedValue = initializer;
                Intrinsics.checkNotNull(typedValue);
                _v1 = typedValue.invoke();
                value = _v1;
                // Dropping the initializer lets it and whatever it captured be collected. If
                // invoke throws, this step is skipped and the next call retries.
                initializer = null;
            }
        }
        return _v1;
    }

    @Override
    public String toString() {
        // Only reads a value that already exists, so printing never triggers initialization.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

    // Default-argument form: bit 2 of mask means the lock was not given
    public SynchronizedLazy(kotlin.jvm.functions.Function0 initializer, Object lock, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // LazyFactory passes mask 2, so its lazies always lock on themselves.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }
}
