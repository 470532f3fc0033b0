/*
 * Wraps one named SharedPreferences file chosen at construction and forwards typed reads and
 * writes to it.
 */
package com.obtazo.swiftlink.mirror.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class SharedPrefsHelper {
    private SharedPreferences prefs = null;

    public SharedPrefsHelper(Context context, String prefsName, int mode) {
        this.prefs = context.getSharedPreferences(prefsName, mode);
        Log.d("SharedPrefs", "SharedPrefs init:" + prefsName);
    }

    public boolean contains(String sharedPrefsKey) {
        return this.prefs.contains(sharedPrefsKey);
    }

    /**
     * Reads return the given default when the key is absent; a key stored with a different type
     * makes the platform throw ClassCastException.
     */
    public boolean getBoolean(String sharedPrefsKey, boolean sharedPrefsDefaultValue) {
        return this.prefs.getBoolean(sharedPrefsKey, sharedPrefsDefaultValue);
    }

    public int getInt(String sharedPrefsKey, int sharedPrefsDefaultValue) {
        return this.prefs.getInt(sharedPrefsKey, sharedPrefsDefaultValue);
    }

    public long getLong(String sharedPrefsKey, long sharedPrefsDefaultValue) {
        return this.prefs.getLong(sharedPrefsKey, sharedPrefsDefaultValue);
    }

    public String getString(String sharedPrefsKey, String sharedPrefsDefaultValue) {
        return this.prefs.getString(sharedPrefsKey, sharedPrefsDefaultValue);
    }

    public void putBoolean(String sharedPrefsKey, boolean sharedPrefsValue) {
        // Each put opens its own editor and uses apply, which updates the in-memory values at once
        // and writes to disk in the background, so a read right after sees the new value before it
        // is saved.
        this.prefs.edit().putBoolean(sharedPrefsKey, sharedPrefsValue).apply();
    }

    public void putInt(String sharedPrefsKey, int sharedPrefsValue) {
        this.prefs.edit().putInt(sharedPrefsKey, sharedPrefsValue).apply();
    }

    public void putLong(String sharedPrefsKey, long sharedPrefsValue) {
        this.prefs.edit().putLong(sharedPrefsKey, sharedPrefsValue).apply();
    }

    public void putString(String sharedPrefsKey, String sharedPrefsValue) {
        this.prefs.edit().putString(sharedPrefsKey, sharedPrefsValue).apply();
    }
}
