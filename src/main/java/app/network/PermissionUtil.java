package app.network;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class PermissionUtil {
    /**
     * True only when the permission is granted. Any exception yields false.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
