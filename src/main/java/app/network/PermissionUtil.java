package app.network;

import android.content.Context;

public abstract class PermissionUtil {
    /**
     * True only when the call returns 0. Any exception yields false.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
