/*
 * Contract for asking for several permissions at once. The input is a permission-name array placed
 * in a request Intent, and the output maps each name to whether it was granted.
 * getSynchronousResult answers without a launch when the array is empty or every permission is
 * already held. parseResult rebuilds the map from the arrays returned with the result.
 */
package app.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.lazy.Pair2;
import app.lazy.TuplesKt;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public final class RequestMultiplePermissionsContract extends ActivityResultContract {
    public static final PermissionCompanion Companion = new PermissionCompanion(null);

    public static final class PermissionCompanion {
        private PermissionCompanion() {
        }

        /**
         * A null array throws. The array goes under the permissions extra as given, with the
         * request-permissions action.
         */
        public final Intent buildRequestIntent(String[] permissions) {
            Intrinsics.checkNotNullParameter(permissions, "input");
            Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
            Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
            return intent;
        }

        public PermissionCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        // Casts the generic input to String[], so any other input type fails with
        // ClassCastException.
        return createPermissionIntent(context, (String[]) input);
    }

    @Override
    public SyncResult getSynchronousResult(Context context, Object input) {
        return checkPermissions(context, (String[]) input);
    }

    public Intent createPermissionIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return Companion.buildRequestIntent(input);
    }

    // Returns null unless every requested permission is already granted
    public ActivityResultContract.SyncResult checkPermissions(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // An empty request needs no launch and is answered with an empty map.
        if (input.length == 0) {
            return new ActivityResultContract.SyncResult(MapsKt.emptyMap());
        }
        for (String permission : input) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        // Sized from the number of names and never below 16. The LinkedHashMap keeps the request
        // order, and a name listed twice ends up as one entry.
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
        Map map = new LinkedHashMap(capacity);
        for (String permission : input) {
            // Every name maps to true, because the loop above has already returned null if any
            // permission was missing.
            Pair2 pair = TuplesKt.to(permission, Boolean.TRUE);
            map.put(pair.getFirst(), pair.getSecond());
        }
        return new ActivityResultContract.SyncResult(map);
    }

    @Override
    public Map parseResult(int resultCode, Intent intent) {
        // A non-OK result, a null Intent or a missing extra all yield an empty map, never null.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return MapsKt.emptyMap();
        }
        ArrayList grantedFlags = new ArrayList(grantResults.length);
        for (int grantResult : grantResults) {
            // Any grant result other than PERMISSION_GRANTED becomes false.
            grantedFlags.add(Boolean.valueOf(grantResult == PackageManager.PERMISSION_GRANTED));
        }
        // Null names are dropped, then names and flags are zipped pairwise, stopping at the
        // shorter list. For names ["a","b"] with results [0,-1] this gives {a=true, b=false}. A
        // repeated name keeps its later flag.
        return MapsKt.toMap(CollectionsKt.zip(kotlin.collections.ArraysKt.filterNotNull(permissions), grantedFlags));
    }
}
