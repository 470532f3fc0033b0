package app.result.contract;

import android.content.Context;
import android.content.Intent;

import app.lazy.f_2;
import app.lazy.i_2;

import g5.B_2;
import g5.l_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import n5.g_2;
import n5.k_2;

import app.util.range.d_2;

/**
 * Requests several permissions at once and maps each name to whether it was granted.
 */
public final class RequestMultiplePermissionsContract extends ActivityResultContract {
    public static final PermissionCompanion Companion = new PermissionCompanion(null);

    public static final class PermissionCompanion {
        private PermissionCompanion() {
        }

        public final Intent buildRequestIntent(String[] strArr) {
            k_2.f(strArr, "input");
            // Uses the androidx action and extra keys, so the receiving side reads the same
            // permission array.
            Intent putExtra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", strArr);
            k_2.e(putExtra, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
            return putExtra;
        }

        public PermissionCompanion(g_2 marker) {
            this();
        }
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        return createPermissionIntent(context, (String[]) input);
    }

    @Override
    public SyncResult getSynchronousResult(Context context, Object obj) {
        return checkPermissions(context, (String[]) obj);
    }

    public Intent createPermissionIntent(Context context, String[] input) {
        k_2.f(context, "context");
        k_2.f(input, "input");
        return Companion.buildRequestIntent(input);
    }

    // Returns null unless every requested permission is already granted
    public ActivityResultContract.SyncResult checkPermissions(Context context, String[] input) {
        k_2.f(context, "context");
        k_2.f(input, "input");
        // With nothing to request, the result is given at once and no request is launched.
        if (input.length == 0) {
            return new ActivityResultContract.SyncResult(B_2.d());
        }
        for (String permission : input) {
            // One permission not yet granted is enough to fall back to the real request.
            if (androidx.core.content.a_2.a(context, permission) != 0) {
                return null;
            }
        }
        int capacity = d_2.a(B_2.a(input.length), 16);
        Map map = new LinkedHashMap(capacity);
        // Every name maps to TRUE; a repeated name keeps a single entry.
        for (String permission : input) {
            f_2 pair = i_2.a(permission, Boolean.TRUE);
            map.put(pair.c(), pair.d());
        }
        return new ActivityResultContract.SyncResult(map);
    }

    @Override
    public Map parseResult(int i, Intent intent) {
        // Any code other than RESULT_OK, such as a cancelled request, yields the same result as a
        // missing Intent.
        if (i != -1) {
            return B_2.d();
        }
        if (intent == null) {
            return B_2.d();
        }
        String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (intArrayExtra == null || stringArrayExtra == null) {
            return B_2.d();
        }
        ArrayList arrayList = new ArrayList(intArrayExtra.length);
        for (int grantResult : intArrayExtra) {
            // A grant result of 0 means granted; any other value becomes false.
            arrayList.add(Boolean.valueOf(grantResult == 0));
        }
        return B_2.g(l_2.j(g5.f_2.g(stringArrayExtra), arrayList));
    }
}
