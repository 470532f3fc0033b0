/*
 * Forwards each event name and bundle to Firebase Analytics. This is the logger that
 * Analytics.initLogger installs.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseLogger implements AnalyticsLogger {

    /**
     * Static, so each new FirebaseLogger replaces the instance that all loggers share.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    public FirebaseLogger(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void logEvent(@NonNull String eventName, @Nullable Bundle data) {
        firebaseAnalytics.logEvent(eventName,data);
    }
}
