/*
 * Wraps one SharedPreferences file, chosen by name and mode at construction. Its typed getters
 * return the caller's default when a key is absent, and each put method writes one key.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class SharedPrefsHelper {
    private SharedPreferences prefs = null;

    public SharedPrefsHelper(Context context, String preFile, int mode) {
        this.prefs = context.getSharedPreferences(preFile, mode);
        Log.d("SharedPrefs", "SharedPrefs init:"+preFile);
    }


    public boolean getBoolean(String key, boolean def) {
        return this.prefs.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return this.prefs.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return this.prefs.getLong(key,  def);
    }

    /**
     * Returns def, which may be null, when the key is missing.
     */
    public String getString(String key, String def) {
        return this.prefs.getString(key, def);
    }

    /**
     * apply() makes the value visible to reads in this process at once but writes it to disk
     * asynchronously.
     */
    public void putBoolean2(String key, boolean value) {
        this.prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt2(String key, int value) {
        this.prefs.edit().putInt(key, value).apply();
    }

    public void putLong2(String key, long value) {
        this.prefs.edit().putLong(key, value).apply();
    }

    public void putString2(String key, String value) {
        this.prefs.edit().putString(key, value).apply();
    }
}
