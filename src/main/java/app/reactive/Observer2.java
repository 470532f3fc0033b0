package app.reactive;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

/**
 * Lifecycle callbacks for a source that emits no items: subscription, then completion or failure.
 */
public interface Observer2 {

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
