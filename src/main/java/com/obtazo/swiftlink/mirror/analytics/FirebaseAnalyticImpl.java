/*
 * Forwards events to the Firebase Analytics instance for a context; that instance is held in a
 * static field, so each new instance replaces it for all instances.
 */
package com.obtazo.swiftlink.mirror.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticImpl implements FireBaseAnalyticHandler{

    private static FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalyticImpl(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void logEvent(String eventName, Bundle params) {
        mFirebaseAnalytics.logEvent(eventName,params);
    }
}
