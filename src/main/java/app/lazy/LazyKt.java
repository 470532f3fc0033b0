package app.lazy;

public abstract class LazyKt extends LazyBase {

    public static Lazy lazy(m5.a_2 initializer) {
        return LazyFactory.create(initializer);
    }
}
