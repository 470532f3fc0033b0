/*
 * Supplies the current wall-clock time as epoch milliseconds through a single shared instance
 * created on the first getInstance call.
 */
package app.clock;

public class SystemClock2 implements Clock {

    private static SystemClock2 instance;

    public static SystemClock2 getInstance() {
        if (null == instance) {
            instance = new SystemClock2();
        }

        return instance;
    }

    private SystemClock2() {

    }

    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
