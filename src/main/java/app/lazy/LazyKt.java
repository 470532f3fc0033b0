package app.lazy;

public abstract class LazyKt extends LazyBase {

    public static Lazy lazy(kotlin.jvm.functions.Function0 initializer) {
        return LazyFactory.create(initializer);
    }
}
