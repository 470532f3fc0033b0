/*
 * Contract whose input is already the Intent to launch. Its output is the raw result code and
 * Intent wrapped in an ActivityResult.
 */
package app.result.contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PassThroughContract extends ActivityResultContract {
    public static final PassThroughCompanion Companion = new PassThroughCompanion(null);

    public static final class PassThroughCompanion {
        private PassThroughCompanion() {
        }

        public PassThroughCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public Intent createIntent(Context context, Object intent) {
        // Input that is not an Intent fails here with ClassCastException, before the null checks
        // run.
        return createIntentFromInput(context, (Intent) intent);
    }

    public Intent createIntentFromInput(Context context, Intent input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // The same Intent object is returned, not a new one.
        return input;
    }

    @Override
    public androidx.activity.result.ActivityResult parseResult(int resultCode, Intent intent) {
        return new androidx.activity.result.ActivityResult(resultCode, intent);
    }
}
