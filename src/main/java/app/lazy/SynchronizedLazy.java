package app.lazy;

import java.io.Serializable;

import n5.k_2;

final class SynchronizedLazy implements Lazy, Serializable {

    private m5.a_2 initializer;
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazy(m5.a_2 initializer, Object lock) {
        k_2.f(initializer, "initializer");
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        this.lock = lock == null ? this : lock;
    }

    public boolean isInitialized() {
        return value != UninitializedValue.INSTANCE;
    }

    @Override
    public Object getValue() {
        Object _v1 = value;
        if (_v1 != UninitializedValue.INSTANCE) {
            return _v1;
        }

        synchronized(lock) {
            _v1 = value;
            if (_v1 == UninitializedValue.INSTANCE) {
                m5.a_2 typedValue = initializer;
                k_2.c(typedValue);
                _v1 = typedValue.a();
                value = _v1;
                initializer = null;
            }
        }
        return _v1;
    }

    @Override
    public String toString() {
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

    // Default-argument form: bit 2 of mask means the lock was not given
    public SynchronizedLazy(m5.a_2 initializer, Object lock, int mask, n5.g_2 marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }
}
