/*
 * A spinner whose clicks can be taken over by one stored listener, which performClick checks on
 * each click; passing null to the setter brings back the stock dropdown.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {

    private OnPopWindowOpenListener popWindowOpenListener;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // When a listener is set, it replaces the default dropdown behaviour.
    @Override
    public boolean performClick() {
        if (this.popWindowOpenListener == null) {
            return super.performClick();
        }
        this.popWindowOpenListener.onPopWindowOpen();
        // Returning true reports the click as handled even though no dropdown was shown.
        return true;
    }

    public void setOnPopWindowOpenListener(OnPopWindowOpenListener listener) {
        this.popWindowOpenListener = listener;
    }

    public interface OnPopWindowOpenListener {
        void onPopWindowOpen();
    }
}
