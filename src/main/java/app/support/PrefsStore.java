/*
 * Stores and reads long values in the application's private preference file.
 * MirrorApplication.getInstance() must already return the application when this class loads.
 * saveLong commits synchronously and returns whether the write reached disk.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtazo.swiftlink.mirror.MirrorApplication;

public class PrefsStore {
    /**
     * The application's preference file, opened when the class is first used.
     */
    private static SharedPreferences prefs = MirrorApplication.getInstance().getSharedPreferences("pref_file_application", Context.MODE_PRIVATE);
    private static SharedPreferences.Editor editor;

    public static boolean saveLong(String key, long value) {
        editor = prefs.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }
}
