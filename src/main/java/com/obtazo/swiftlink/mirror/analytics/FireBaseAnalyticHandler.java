/*
 * Defines the contract for logging a named analytics event along with a Bundle of parameters.
 */
package com.obtazo.swiftlink.mirror.analytics;

import android.os.Bundle;

public interface FireBaseAnalyticHandler {
    public void logEvent(String eventName, Bundle params);
}
