package app.clock;

/**
 * Source of the current time in milliseconds; {@link SystemClock2} reads the wall clock.
 */
public interface Clock {
    long now();
}
