/*
 * Keeps a single yes/no agreement flag in a private preferences file, reached through one lazily
 * created shared instance.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AgreementPrefs {
    private static AgreementPrefs instance;
    private SharedPreferences sp;

    private AgreementPrefs(Context context) {
        sp = context.getSharedPreferences("HiAdSharedPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls build only one instance; after that the context
     * argument is ignored.
     */
    public static synchronized AgreementPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AgreementPrefs(context);
        }
        return instance;
    }

    public boolean isAgree() {
        return  sp.getBoolean("isAgree_v1", false);
    }

    public void setAgree(boolean agree) {
        // commit() writes synchronously, so the flag is stored before this returns.
        sp.edit().putBoolean("isAgree_v1", agree).commit();

    }

}
