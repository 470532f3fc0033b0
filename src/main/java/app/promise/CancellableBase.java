/*
 * One-shot settle state shared by cancellation and completion. An instance ends either done or
 * cancelled, never both, and whichever call wins under the lock runs its matching hook followed by
 * onSettled. An attached delegate Cancellable is cancelled along with this one, and it is called
 * outside the lock. CANCELLED and DONE are instances that are already settled at construction.
 */
package app.promise;

public class CancellableBase
        implements Cancellable {

    private Cancellable delegate;

    boolean done;

    boolean cancelled;

    @Override
    public boolean cancel() {
        Cancellable delegate;
        synchronized (this) {
            // If already done, cancellation fails; if already cancelled, it succeeds again without
            // rerunning the hooks.
            if (done) {
                return false;
            }

            if (cancelled) {
                return true;
            }

            cancelled = true;
            delegate  = this.delegate;
            this.delegate = null;
        }

        if (delegate != null) {
            delegate.cancel();
        }

        onCancelled();
        onSettled();
        return true;
    }

    public boolean setDelegate(Cancellable delegate) {
        synchronized (this) {
            if (isDone()) {
                return false;
            }

            if (!cancelled) {
                this.delegate = delegate;
                return true;
            }
        }

        // When this instance is already cancelled, the new delegate is cancelled at once instead
        // of being stored.
        if (delegate != null) {
            delegate.cancel();
        }
        return true;
    }

    public boolean setDone() {
        synchronized (this) {
            if (cancelled) {
                return false;
            }

            if (done) {
                return false;
            }

            done = true;
            this.delegate = null;
        }

        onDone();
        onSettled();
        return true;
    }

    @Override
    public boolean isCancelled() {
        synchronized (this) {
            // Also reports cancelled when the attached delegate says so, even if this instance
            // itself was not cancelled.
            return cancelled || (delegate != null && delegate.isCancelled());
        }
    }

    protected void onCancelled() {

    }

    protected void onSettled() {

    }

    protected void onDone() {
    }

    public boolean isDone() {
        return done;
    }

    public static final Cancellable CANCELLED = new CancellableBase() {
        {
            cancel();
        }
    };

    public static final Cancellable DONE = new CancellableBase() {
        {
            setDone();
        }
    };
}
