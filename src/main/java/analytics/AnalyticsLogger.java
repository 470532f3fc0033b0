package analytics;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Interface for event logger.
 */
public interface AnalyticsLogger {

    /**
     * Log event with data.
     * @param eventName name of the event.
     * @param data  data of the event.
     */
    public void logEvent(@NonNull String eventName, @Nullable Bundle data);
}
