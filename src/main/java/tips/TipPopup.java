/*
 * Shows a short text over a view: the constructor builds a padded view with white text on a
 * translucent dark background and wraps it in a wrap-content PopupWindow; setText sets what it
 * says, and showAt places it centred in the anchor's window and schedules its own dismissal two
 * seconds later on the main thread.
 */
package tips;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/** A short tip shown in the middle of a view, gone by itself after two seconds. */
public class TipPopup {

    private final PopupWindow window;
    private final TextView text;

    public TipPopup(Context context) {
        text = new TextView(context);
        // Padding of 12 dp turned into pixels: a density of 2.0 gives 24 px on each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        // ARGB colour: alpha 0xCC over black, so the background is mostly opaque and the view
        // behind shows faintly through.
        text.setBackgroundColor(0xCC000000);
        text.setTextColor(0xFFFFFFFF);
        window = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setText(String tip) {
        text.setText(tip);
    }

    public void showAt(View anchor) {
        window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        // Each call posts its own dismiss for 2000 ms later on the main looper; a dismiss posted
        // by an earlier showAt still runs at its own time.
        new Handler(Looper.getMainLooper()).postDelayed(window::dismiss, 2000);
    }
}
