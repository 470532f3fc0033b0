package app.dispatch;

import java.util.concurrent.Executor;

/**
 * The target accepts T or any supertype, so one panel can serve several model classes.
 */
public interface Dispatcher {

    <T> void load(Class<T> modelClass, Executor callback, MirrorPanel<? super T> target);
}
