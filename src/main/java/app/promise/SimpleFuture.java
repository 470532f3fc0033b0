/*
 * Settable future that completes once, with a result, an exception or cancellation, and builds on
 * CancellableBase for the one-shot state. A single callback slot receives the outcome, either at
 * settlement or at once if the future has already settled, and blocking get calls wait on a
 * semaphore that settlement releases. flatMap and map chain futures: the downstream future
 * delegates cancellation to its source, and a shared Notifier runs nested completions in a loop
 * instead of recursing through every link.
 */
package app.promise;

import com.koushikdutta.async.AsyncSemaphore;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SimpleFuture<T>
        extends CancellableBase
        implements Promise {

    /**
     * Only one pending callback is held; setting another before settlement replaces it.
     */
    private FutureCallback<T> callback;

    private Exception exception;

    /**
     * Created lazily by the first blocking get, then released and cleared on settlement.
     */
    private AsyncSemaphore waiter;

    private T result;

    private boolean mayInterrupt;

    public SimpleFuture() {
    }

    /**
     * Constructs a future that is already completed.
     */
    public SimpleFuture(T result) {
        setComplete(result);
    }

    public boolean setException(Exception exception) {
        return setComplete(exception, null, null);
    }

    public boolean setComplete(T result) {
        return setComplete(null, result, null);
    }

    @Override
    public boolean setDelegate(Cancellable cancellable) {
        return super.setDelegate(cancellable);
    }

    private boolean setComplete(Exception exception, T result, Notifier notifier) {
        FutureCallback<T> callback;
        synchronized (this) {
            // Fails if the future is already done or cancelled, so the first outcome wins and
            // later calls return false.
            if (!super.setDone()) {
                return false;
            }

            this.result    = result;
            this.exception = exception;

            // Waiters are released after the fields are set, so a woken get reads the new outcome.
            releaseWaiter();

            callback = takeCallback();
        }

        // The callback is dispatched outside the lock, using the caller's notifier when the
        // completion is part of a chain.
        dispatch(notifier, callback);
        return true;
    }

    @Override
    public Promise map(ThrowingFunction mapper) {
        // A mapper exception is caught in flatMap and fails the returned future; otherwise the
        // value is wrapped in an already completed future.
        return flatMap(value -> new SimpleFuture(mapper.apply(value)));
    }

    public <R> Promise<R> flatMap(PromiseFunction<R, T> mapper) {
        SimpleFuture<R> future = new SimpleFuture<>();
        // The new future's delegate is this source, so cancelling the new future cancels the
        // source, and it also reports cancelled when the source is.
        future.setDelegate(this);

        // This takes the source's single callback slot and replaces any callback added earlier.
        setCallback(null, (ex, value, nf) -> {
            if (ex != null) {
                future.setComplete(ex, null, nf);
                return;
            }

            Promise<R> next;
            try {
                next = mapper.apply(value);
            } catch (Exception inner) {
                future.setComplete(inner, null, nf);
                return;
            }
            // Completes the downstream future with whatever the mapper's promise produces, reusing
            // nf so the step runs inside the current drain loop.
            future.chain(next, nf);
        });
        return future;
    }

    @Override
    public boolean cancel() {
        return cancelInternal(mayInterrupt);
    }

    @Override
    public boolean cancel(boolean mayInterrupt) {
        // The argument is not used; cancellation always goes through cancel() and the stored flag.
        return cancel();
    }

    private boolean cancelInternal(boolean mayInterrupt) {
        if (!super.cancel()) {
            return false;
        }

        FutureCallback<T> callback;
        synchronized (this) {
            // A cancelled future stores a CancellationException, so get throws an
            // ExecutionException wrapping it.
            this.exception = new CancellationException();

            releaseWaiter();

            callback = takeCallback();
            this.mayInterrupt = mayInterrupt;
        }

        dispatch(null, callback);
        return true;
    }

    void setCallback(Notifier notifier, FutureCallback<T> callback) {
        synchronized (this) {
            this.callback = callback;

            // While the future is not settled, the callback waits for setComplete or
            // cancelInternal to take it.
            if (!isDone() && !isCancelled()) {
                return;
            }

            callback = takeCallback();
        }

        dispatch(notifier, callback);
    }

    private T resultOrThrow()
            throws ExecutionException {
        if (exception != null) {
            throw new ExecutionException(exception);
        }

        return result;
    }

    @Override
    public T get()
            throws InterruptedException, ExecutionException {
        AsyncSemaphore waiter;
        synchronized (this) {
            if (isCancelled() || isDone()) {
                return resultOrThrow();
            }

            waiter = ensureWaiter();
        }

        // Blocks outside the lock until settlement releases the semaphore.
        waiter.acquire();

        return resultOrThrow();
    }

    @Override
    public T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        AsyncSemaphore waiter;
        synchronized (this) {
            if (isCancelled() || isDone()) {
                return resultOrThrow();
            }

            waiter = ensureWaiter();
        }

        // Timing out throws TimeoutException without changing the future's state.
        boolean ok = waiter.tryAcquire(timeout, unit);
        if (!ok) {
            throw new TimeoutException();
        }

        return resultOrThrow();
    }

    AsyncSemaphore ensureWaiter() {
        if (waiter == null) {
            waiter = new AsyncSemaphore();
        }
        return waiter;
    }

    private Promise<T> chain(Promise<T> promise, Notifier notifier) {
        // Cancelling this future now also cancels the promise it is waiting on.
        setDelegate(promise);
        SimpleFuture<T> control = new SimpleFuture<>();
        // SimpleFuture promises share the notifier so their completion stays in the running loop;
        // other promises go through addCallback and start fresh.
        if (promise instanceof SimpleFuture) {
            ((SimpleFuture<T>) promise).setCallback(notifier,
                    (ex, value, nf) -> control.setComplete(setComplete(ex, value, nf) ? null : new CancellationException(), value, nf));
        } else {
            promise.addCallback((ex, value) -> control.setException(!setComplete(ex, value, null) ? new CancellationException() : null));
        }
        // control records whether forwarding took effect: a null exception when this future
        // accepted the outcome, a CancellationException when it had already settled.
        return control;
    }

    /**
     * 为 Promise 链式结果绑定完成回调。
     *
     * @param callback 完成回调
     */
    @Override
    public void addCallback(CompletionCallback callback) {
        // A null callback clears the pending slot.
        if (callback == null) {
            setCallback(null, null);
            return;
        }

        setCallback(null, (ex, value, notifier) -> callback.onCompleted(ex, value));
    }

    void releaseWaiter() {
        if (waiter != null) {
            waiter.release();
            waiter = null;
        }
    }

    private void dispatch(Notifier notifier, FutureCallback<T> callback) {
        if (mayInterrupt) {
            return;
        }

        if (callback == null) {
            return;
        }

        // With no notifier, this call owns a new one and drains it; with a notifier, it only
        // stores the callback and outcome for the running drain loop to pick up.
        boolean owner = false;
        if (notifier == null) {
            owner = true;
            notifier = new Notifier();
        }

        notifier.callback  = callback;
        notifier.exception = exception;
        notifier.value     = result;

        if (owner) {
            notifier.drain();
        }
    }

    private FutureCallback<T> takeCallback() {
        FutureCallback<T> cb = this.callback;
        this.callback = null;
        return cb;
    }

    protected interface FutureCallback<T> {
        void onResult(Exception exception, T value, Notifier notifier);
    }

    static class Notifier {

        Exception exception;

        Object value;

        FutureCallback callback;

        /**
         * Each callback is cleared before it is invoked, so a nested dispatch can queue the next
         * one. For example, completing A in A.flatMap(f).flatMap(g) runs A's callback, which
         * queues the first downstream callback, which in turn queues the next, all within this one
         * loop.
         */
        void drain() {
            while (true) {
                if (callback == null) {
                    return;
                }

                Exception ex    = this.exception;
                Object    value = this.value;

                FutureCallback cb = callback;
                callback = null;

                this.exception = null;
                this.value     = null;

                cb.onResult(ex, value, this);
            }
        }
    }
}
