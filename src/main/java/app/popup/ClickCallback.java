package app.popup;

import android.view.View;

/**
 * Click listener that drops clicks within 1000 ms of the last accepted one and hands the others to
 * onSingleClick.
 */
public abstract class ClickCallback implements View.OnClickListener {
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
