/*
 * Stores whether the user agreed to the privacy terms as one boolean in a private preferences
 * file, through a lazily created process-wide instance.
 */
package com.obtazo.swiftlink.mirror.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrivacyPrefs {

    private SharedPreferences sp;

    private static PrivacyPrefs instance = null;

    private PrivacyPrefs(Context context) {
        sp = context.getSharedPreferences("HiAdSharedPreferences", Context.MODE_PRIVATE);
    }

    public static synchronized PrivacyPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new PrivacyPrefs(context);
        }
        return instance;
    }

    public void setAgreed(boolean isAgreed) {
        // commit writes synchronously, so the flag is on disk when this returns; reads give false
        // while it is unset.
        sp.edit().putBoolean("isAgree_v1", isAgreed).commit();
    }

    public boolean isAgreed() {
        return sp.getBoolean("isAgree_v1", false);
    }

}
