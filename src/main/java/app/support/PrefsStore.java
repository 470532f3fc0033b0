package app.support;

import android.content.SharedPreferences;

public class PrefsStore {
    /**
     * Both methods dereference prefs, so it must be assigned before either is called.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public static boolean saveLong(String key, long value) {
        editor = prefs.edit();
        editor.putLong(key, value);
        // commit() writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public static long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }
}
