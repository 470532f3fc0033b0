/*
 * Thin wrapper around one z1_2 instance, which it holds for its whole life. Each of its two public
 * methods passes its arguments to that instance unchanged, and the only return value comes
 * straight back from it.
 */
package measurement;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.ShowFirstParty;
import com.google.android.gms.internal.measurement.z1_2;

import java.util.Map;

@KeepForSdk
@ShowFirstParty
public class MeasurementBridge {
    private final z1_2 delegate;

    public MeasurementBridge(z1_2 delegate) {
        this.delegate = delegate;
    }

    @NonNull
    @WorkerThread
    @KeepForSdk
    public Map<String, Object> getUserProperties(@Nullable String scope, @Nullable @Size(max = 24, min = 1) String name, boolean includeInternal) {
        // Both null arguments and out-of-range names reach the delegate as given. The @Size bound
        // of 1 to 24 on name is an annotation hint and is not checked here.
        return delegate.x(scope, name, includeInternal);
    }

    public final void setAnalyticsEnabled(boolean r) {
        delegate.d(r);
    }
}
