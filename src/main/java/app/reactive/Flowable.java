package app.reactive;

import io.reactivex.internal.operators.flowable.FlowableOnBackpressureBuffer;
import io.reactivex.internal.operators.flowable.FlowableOnBackpressureDrop;
import io.reactivex.internal.operators.flowable.FlowableOnBackpressureLatest;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.annotations.BackpressureKind;
import io.reactivex.annotations.BackpressureSupport;
import io.reactivex.annotations.CheckReturnValue;
import io.reactivex.annotations.SchedulerSupport;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Backpressure operators; each wraps this Flowable and passes the result through
 * RxJavaPlugins.onAssembly.
 */
public abstract class Flowable<T> {

    /**
     * Returns the default buffer size, read from the system property {@code rx2.buffer-size}
     * (default 128, at least 1).
     *
     * @return the default buffer size.
     */
    public static int getBufferSize() {
        return bufferSize;
    }

    static final int bufferSize;

    static {
        // An unset or unparsable property gives 128; values below 1 are raised to 1.
        bufferSize = Math.max(1, Integer.getInteger("rx2.buffer-size", 128));
    }


    /**
     * Buffers upstream items.
     *
     * @param capacity          the capacity of the buffer, must be positive
     * @param delayError        whether an upstream error is delayed until the buffered items are consumed
     * @param unbounded         whether the buffer may grow beyond {@code capacity}
     * @return the new Flowable instance
     */
    @CheckReturnValue
    @BackpressureSupport(BackpressureKind.SPECIAL)
    @SchedulerSupport(SchedulerSupport.NONE)
    public final Flowable<T> onBackpressureBuffer(int capacity, boolean delayError, boolean unbounded) {
        // Zero or negative capacity is rejected before the operator is built.
        ObjectHelper.verifyPositive(capacity, "capacity");
        // The constructor takes unbounded before delayError, the reverse of this method's
        // parameter order.
        return RxJavaPlugins.onAssembly(new FlowableOnBackpressureBuffer<>(this, capacity, unbounded, delayError, Functions.EMPTY_ACTION));
    }

    /**
     * Buffers upstream items in an unbounded buffer of the default size, without delaying errors.
     *
     * @return the new Flowable instance
     * @see #getBufferSize()
     */
    @CheckReturnValue
    @BackpressureSupport(BackpressureKind.UNBOUNDED_IN)
    @SchedulerSupport(SchedulerSupport.NONE)
    public final Flowable<T> onBackpressureBufferDefault() {
        // Passes the default size as capacity, with unbounded true and delayError false.
        return onBackpressureBuffer(getBufferSize(), false, true);
    }

    /**
     * @return the new Flowable instance
     */
    @CheckReturnValue
    @BackpressureSupport(BackpressureKind.UNBOUNDED_IN)
    @SchedulerSupport(SchedulerSupport.NONE)
    public final Flowable<T> onBackpressureLatest() {
        // Keeps only the most recent item while downstream has no demand.
        return RxJavaPlugins.onAssembly(new FlowableOnBackpressureLatest<>(this));
    }

    /**
     * @return the new Flowable instance
     */
    @CheckReturnValue
    @BackpressureSupport(BackpressureKind.UNBOUNDED_IN)
    @SchedulerSupport(SchedulerSupport.NONE)
    public final Flowable<T> onBackpressureDrop() {
        // Discards items that arrive while downstream has no demand.
        return RxJavaPlugins.onAssembly(new FlowableOnBackpressureDrop<>(this));
    }
}
