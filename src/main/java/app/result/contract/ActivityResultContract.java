/*
 * Base for contracts that build a launch Intent from an input and turn a result code and Intent
 * into an output. A contract may also answer at once through getSynchronousResult without
 * launching anything.
 */
package app.result.contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ActivityResultContract {
    // No synchronous result unless a subclass provides one
    public SyncResult getSynchronousResult(Context context, Object input) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }

    public abstract Intent createIntent(Context context, Object input);

    public abstract Object parseResult(int resultCode, Intent intent);

    /**
     * Holds an immediate output, fixed at construction.
     */
    public static final class SyncResult {
        private final Object value;

        public SyncResult(Object value) {
            this.value = value;
        }

        public final Object getValue() {
            return this.value;
        }
    }
}
