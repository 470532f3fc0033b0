package helper;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window set-up for a screen that runs before its content is created.
 */
public class ActivityHelper {

    /**
     * A scanning screen keeps the display on while it waits for a code.
     */
    public static void init(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
