package app.result.contract;

import android.content.Context;
import android.content.Intent;

import n5.g_2;
import n5.k_2;

/**
 * Launches a caller-built Intent as given and returns the raw result code and data.
 */
public final class PassThroughContract extends ActivityResultContract {
    public static final PassThroughCompanion Companion = new PassThroughCompanion(null);

    public static final class PassThroughCompanion {
        private PassThroughCompanion() {
        }

        public PassThroughCompanion(g_2 marker) {
            this();
        }
    }

    @Override
    public Intent createIntent(Context context, Object intent) {
        return createIntentFromInput(context, (Intent) intent);
    }

    /**
     * The Intent is passed through unchanged; no extras are added.
     */
    public Intent createIntentFromInput(Context context, Intent input) {
        k_2.f(context, "context");
        k_2.f(input, "input");
        return input;
    }

    @Override
    public b.a_2 parseResult(int i, Intent intent) {
        return new b.a_2(i, intent);
    }
}
