/*
 * Dagger module binding Clock: the WallTime qualifier gets a WallClock and Monotonic gets a
 * MonotonicClock, and without a scope each injection gets a new instance.
 */
package transport.time;

import com.google.android.datatransport.runtime.dagger.Provides;
import com.google.android.datatransport.runtime.time.Monotonic;
import com.google.android.datatransport.runtime.time.WallTime;

/** Configure implementations of {@link Clock} */
@com.google.android.datatransport.runtime.dagger.Module
public abstract class TimeClockModule {
  @Provides
  @WallTime
  static Clock wallTimeClock() {
    return new WallClock();
  }

  @Provides
  @Monotonic
  static Clock monotonicClock() {
    return new MonotonicClock();
  }
}
