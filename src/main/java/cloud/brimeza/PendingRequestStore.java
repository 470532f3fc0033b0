/*
 * Keeps at most one pending authorization request per provider in private SharedPreferences. The
 * request is a state value, a code verifier and a creation time. saveState writes all three,
 * overwriting any earlier request. consumeCodeVerifier later hands back the verifier only once,
 * for a matching state within ten minutes, and then clears the entries.
 */
package cloud.brimeza;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

final class PendingRequestStore {
    private final SharedPreferences prefs;

    PendingRequestStore(Context context, CloudProvider provider) {
        // Google Drive keeps a fixed preference name, while every other provider gets a name built
        // from its storage key.
        String preferenceName = provider == CloudProvider.GOOGLE_DRIVE
                ? "google_oauth_pending_request"
                : "oauth_pending_request_" + provider.getStorageKey();
        prefs = context.getApplicationContext()
                .getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Example: if the request was created at 1000 and now is 600999, the age is 599999, which is
     * within the 600000 limit, so a matching state returns the verifier.
     */
    synchronized String consumeCodeVerifier(String expectedState, long nowMillis) {
        String state = prefs.getString(KEY_STATE, null);
        long createdAt = prefs.getLong(KEY_CREATED_AT, 0L);
        String codeVerifier = null;
        if (!TextUtils.isEmpty(state)
                && !TextUtils.isEmpty(expectedState)
                && TextUtils.equals(state, expectedState)
                && createdAt > 0L
                && nowMillis - createdAt <= PENDING_REQUEST_TTL_MILLIS) {
            codeVerifier = prefs.getString(KEY_CODE_VERIFIER, null);
            clear();
            // The entries are already cleared, so an empty stored verifier still uses up the
            // request and returns null.
            return !TextUtils.isEmpty(codeVerifier) ? codeVerifier : null;
        }
        // An expired pending request is discarded even when the state does not match.
        if (createdAt > 0L && nowMillis - createdAt > PENDING_REQUEST_TTL_MILLIS) {
            clear();
        }
        return null;
    }

    synchronized void clear() {
        prefs.edit()
                .remove(KEY_STATE)
                .remove(KEY_CODE_VERIFIER)
                .remove(KEY_CREATED_AT)
                .apply();
    }

    /**
     * A null expectedState matches when no state is stored, which leads to a harmless clear.
     */
    void clearIfStateMatches(String expectedState) {
        String state = prefs.getString(KEY_STATE, null);
        if (TextUtils.equals(state, expectedState)) {
            clear();
        }
    }

    /**
     * Uses commit rather than apply so the caller learns, through the returned boolean, whether
     * the request was written to storage.
     */
    boolean saveState(String state, String codeVerifier, long createdAt) {
        return prefs.edit()
                .putString(KEY_STATE, state)
                .putString(KEY_CODE_VERIFIER, codeVerifier)
                .putLong(KEY_CREATED_AT, createdAt)
                .commit();
    }

    private static final String KEY_STATE = "state";
    private static final String KEY_CODE_VERIFIER = "code_verifier";
    private static final String KEY_CREATED_AT = "state_created_at";
    // 10 minutes
    private static final long PENDING_REQUEST_TTL_MILLIS = 600000L;
}
