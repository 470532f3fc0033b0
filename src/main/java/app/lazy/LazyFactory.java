package app.lazy;

import n5.k_2;

abstract class LazyFactory {

    public static Lazy create(m5.a_2 initializer) {
        k_2.f(initializer, "initializer");
        return new SynchronizedLazy(initializer, null, 2, null);
    }
}
