package app.reactive;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

/**
 * Same callbacks as Observer2; the type parameter T is not used by any method.
 */
public interface CompletionObserver<T> {

    /**
     * Called with the Disposable of the subscription.
     *
     * @param d the Disposable instance
     */
    void onSubscribe(@NonNull Disposable d);

    /**
     * Called when the source has finished.
     */
    void onComplete();

    /**
     * Called when the source has failed.
     *
     * @param e the exception encountered
     */
    void onError(@NonNull Throwable e);
}
