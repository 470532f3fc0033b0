/*
 * Builds one process-wide provider around a measurement bridge and reads user properties through
 * it. getInstance creates the bridge lazily under a class lock, using double-checked locking, and
 * passes it a one-entry Bundle. When firebaseApp.t() is true, it also hands the dispatcher a
 * callback that later pushes an enabled flag to the stored instance's bridge. getUserProperties
 * forwards straight to that bridge, so callers obtain the instance through getInstance first.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.h_2;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.internal.measurement.z1_2;
import com.google.firebase.e_2;

import app.dispatch.Dispatcher;
import measurement.MeasurementBridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsUserPropertyProvider implements UserPropertiesSource {

    @VisibleForTesting
    final Map entries;

    @VisibleForTesting
    final MeasurementBridge measurement;

    /**
     * Shared singleton instance. It is volatile so that the unlocked first check in getInstance
     * sees a fully built instance published by another thread.
     */
    private static volatile UserPropertiesSource c;

    AnalyticsUserPropertyProvider(MeasurementBridge measurementBridge) {
        h_2.i(measurementBridge);
        measurement = measurementBridge;
        entries = new ConcurrentHashMap();
    }

    @NonNull
    @RequiresPermission(
            allOf = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK"}
    )
    @KeepForSdk
    public static UserPropertiesSource getInstance(
            @NonNull e_2 firebaseApp,
            @NonNull Context context,
            @NonNull Dispatcher dispatcher) {
        h_2.i(firebaseApp);
        h_2.i(context);
        h_2.i(dispatcher);
        h_2.i(context.getApplicationContext());
        // The outer check skips the lock once the instance exists. The inner check keeps two
        // threads that both saw null from each building an instance.
        if (c == null) {
            synchronized (AnalyticsUserPropertyProvider.class) {
                if (c == null) {
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.t()) {
                        // The callback copies the payload's boolean into setAnalyticsEnabled on
                        // the stored instance's bridge, taking the same class lock as the creation
                        // path before it reads c.
                        dispatcher.load(
                                com.google.firebase.b_2.class,
                                Runnable::run,
                                result -> {
                                    boolean enabled = ((com.google.firebase.b_2) result.getPayload()).a;
                                    synchronized (AnalyticsUserPropertyProvider.class) {
                                        ((AnalyticsUserPropertyProvider) h_2.i(c)).measurement.setAnalyticsEnabled(enabled);
                                    }
                                }
                        );
                        // The dataCollectionDefaultEnabled entry is only added in this branch;
                        // otherwise the bundle reaches the bridge empty.
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.s());
                    }
                    c = new AnalyticsUserPropertyProvider(z1_2.q(context, null, null, null, bundle).n());
                }
            }
        }
        return c;
    }

    @Override
    @NonNull
    @WorkerThread
    @KeepForSdk
    public Map<String, Object> getUserProperties(boolean includeInternalProperties) {
        // Passes null for the first two bridge arguments and forwards includeInternalProperties
        // unchanged.
        return this.measurement.getUserProperties(null, null, includeInternalProperties);
    }
}
