/*
 * Checks whether a service is running by asking the ActivityManager for its running services and
 * matching each entry's class name against the given class.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public abstract class ServiceUtils {
    /**
     * True when a service of the given class is running in this app's process list.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE sets no cap on the list's length. A null manager or a null list reads
        // as not running.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // Only the fully qualified class name is compared. The component's package is not
            // checked.
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
