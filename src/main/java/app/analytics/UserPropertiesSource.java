/*
 * One-method contract for reading user properties as a string-keyed map, where a flag chooses
 * whether internal properties are included; it is marked for worker-thread use.
 */
package app.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.annotation.KeepForSdk;

import java.util.Map;

public interface UserPropertiesSource {

    @NonNull
    @WorkerThread
    @KeepForSdk
    Map<String, Object> getUserProperties(boolean includeInternalProperties);
}
