package app.reactive;

import io.reactivex.annotations.NonNull;

/**
 * Item callbacks without a subscription callback, unlike Observer2.
 */
public interface ItemObserver<T> {

    /**
     * Called with a new item.
     *
     * @param t the item
     */
    void onNext(@NonNull T t);

    /**
     * Called when the source has failed.
     *
     * @param t the exception encountered
     */
    void onError(@NonNull Throwable t);

    /**
     * Called when the source has finished.
     */
    void onComplete();
}
